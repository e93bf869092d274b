package cn.milalia.gui.components.land;

import android.text.TextUtils;
import android.view.View;

import cn.milalia.gui.layouts.land.SrecOnlineVideoControllerLand;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/**
 * What the online player's controls report: a tap on one of them (onInteraction), the comments
 * button (onShowComments) and a source chosen in the quality menu (onSourceSelected, by its index:
 * 0 fluent, 1 SD, 2 HD, 3 original). It keeps the controls: the title, the comments button for a
 * video with an id, the sources marked unavailable left out of the menu, the selected one
 * highlighted and named on the quality button; while the menu is open the user is interacting.
 */
public abstract class ControllerListener implements View.OnClickListener {
	private final SrecOnlineVideoControllerLand controller;

	public ControllerListener(SrecOnlineVideoControllerLand controller) {
		this.controller = controller;
		// The comments button starts hidden; only setVideoId with a non-empty id shows it.
		controller.commentsButton.setVisibility(View.GONE);
		controller.commentsButton.setOnClickListener(this);
		controller.qualityButton.setOnClickListener(this);
		for (View item : controller.qualityItems) {
			item.setOnClickListener(this);
		}
	}

	public abstract void onInteraction();

	public abstract void onShowComments();

	public abstract void onSourceSelected(int index);

	public void onClick(View v) {
		if (v == controller.qualityButton) {
			// A tap on the quality button toggles the menu and returns before the line below,
			// which would close it again.
			boolean open = controller.qualityMenu.getVisibility() == View.VISIBLE;
			controller.qualityMenu.setVisibility(open ? View.GONE : View.VISIBLE);
			onInteraction();
			return;
		}
		// Any other tap closes the menu, so isInteracting is false afterwards.
		controller.qualityMenu.setVisibility(View.GONE);
		if (v == controller.commentsButton) {
			// Opening the comments does not count as an interaction.
			onShowComments();
		} else {
			// A source's index is its position in qualityItems, the same index used for
			// QUALITY_NAMES in updateSelection.
			for (int i = 0; i < controller.qualityItems.length; i++) {
				if (v == controller.qualityItems[i]) {
					onSourceSelected(i);
				}
			}
			onInteraction();
		}
	}

	public void setVideoId(String videoId) {
		controller.commentsButton.setVisibility(TextUtils.isEmpty(videoId) ? View.GONE : View.VISIBLE);
	}

	/** The video's details: its title. */
	public void applyConfig(HashMap<String, Object> config) {
		controller.titleText.setText(config == null ? null : (String) config.get("title"));
	}

	public boolean isInteracting() {
		return controller.qualityMenu.getVisibility() == View.VISIBLE;
	}

	public void markUnavailable(int index) {
		// An index outside qualityItems throws.
		controller.qualityItems[index].setVisibility(View.GONE);
	}

	public void updateSelection(int oldIndex, int newIndex) {
		// The new highlight is set last, so when both indexes are equal the item stays
		// highlighted.
		controller.qualityItems[oldIndex].setBackgroundColor(0x00000000);
		controller.qualityItems[newIndex].setBackgroundColor(0xff1e88e5);
		controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(),
				SrecOnlineVideoControllerLand.QUALITY_NAMES[newIndex]));
	}
}
