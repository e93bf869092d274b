package cn.milalia.gui.components.land;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.FAUser;
import cn.milalia.gui.activities.land.OnlineVideoActivity;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.gui.ViewPagerAdapter;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A user's uploaded videos (null: mine) as the pages of a MobViewPager, PAGE_SIZE rows to a page, each
 * page loaded from the server when it is first shown. A tap on a video opens it; in edit mode a
 * tap selects it instead, and deleteSelected deletes the selected videos on the server.
 */
public class VideoListAdapter extends ViewPagerAdapter implements FAUser {
	/**
	 * Two videos make one page.
	 */
	public static final int PAGE_SIZE = 2;
	protected final Context context;
	protected FakeActivity activity;
	private String userId;
	private TextView countView;
	private boolean editMode;
	private int total;
	/** Answers to an older refresh are dropped. */
	private int generation;
	private final HashMap<Integer, ArrayList<HashMap<String, Object>>> pages = new HashMap<Integer, ArrayList<HashMap<String, Object>>>();
	private final LinkedHashSet<Integer> loading = new LinkedHashSet<Integer>();
	private final LinkedHashSet<String> selected = new LinkedHashSet<String>();

	public VideoListAdapter(Context context) {
		this.context = context;
	}

	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The view that shows the number of videos once the first page is loaded. */
	public void setCountView(TextView countView) {
		this.countView = countView;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// The selection is cleared when entering and when leaving edit mode. This call does not
		// redraw.
		selected.clear();
	}

	/** Loads the videos again from the first page. */
	public void refresh() {
		// A new generation makes the answers to earlier requests be dropped.
		generation++;
		pages.clear();
		// Clearing the loading set lets every page be requested again.
		loading.clear();
		loadPage(0);
	}

	/** Deletes the selected videos on the server, then loads the list again. */
	public void deleteSelected() {
		// The counter is kept in an array so the callback can count down. It falls by one per
		// answer, success or failure, and refresh runs only after the last. With nothing selected
		// no request is sent and no refresh follows.
		final int[] left = {selected.size()};
		ResultCallback callback = new ResultCallback() {
			public void onSuccess(Object result) {
				deleted();
			}

			public void onFailure(Throwable t) {
				deleted();
			}

			private void deleted() {
				if (--left[0] == 0) {
					refresh();
				}
			}
		};
		callback.setErrorMessage("srec_operation_failed");
		for (String id : selected) {
			MilaLiaApi.deleteVideo(id, callback);
		}
		// The selection is cleared as soon as the requests are sent; the callback does not read
		// it.
		selected.clear();
	}

	/** Asks the server for a page of the videos. */
	protected void requestPage(int page, Handler.Callback callback) {
		MilaLiaApi.getUserVideos(userId, page, PAGE_SIZE, callback);
	}

	private void loadPage(final int page) {
		// A page already requested or loaded is not requested again. It stays in the set after
		// success, until refresh.
		if (!loading.add(page)) {
			return;
		}
		final int requested = generation;
		requestPage(page, new ResultCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
				if (requested != generation) {
					return;
				}
				HashMap<String, Object> res = (HashMap<String, Object>) result;
				// Each page's answer updates the total, so the page count follows the server's
				// latest figure.
				total = (Integer) res.get("total");
				pages.put(page, (ArrayList<HashMap<String, Object>>) res.get("list"));
				if (countView != null) {
					int resId = ResHelper.getStringRes(context, "srec_video_sum");
					countView.setText(context.getString(resId, String.valueOf(total)));
				}
				notifyDataSetChanged();
			}

			public void onFailure(Throwable t) {
				// A failed page leaves the set, so the next time it is shown it is requested
				// again.
				loading.remove(page);
			}
		});
	}

	@Override
	public int getCount() {
		// Rounds up: a total of 5 gives 3 pages, and a total of 0 gives none.
		return (total + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ArrayList<HashMap<String, Object>> videos = pages.get(index);
		if (videos == null) {
			// A page not loaded yet is requested and drawn with blank rows. The redraw after
			// loading shows its videos.
			loadPage(index);
		}
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < PAGE_SIZE; i++) {
			// Blank views fill a short last page, so its rows keep the same height as on full
			// pages.
			View cell = videos != null && i < videos.size() ? createCell(videos.get(i)) : new View(context);
			// Zero height with weight 1 splits the page's height evenly between the rows.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
			lp.topMargin = i == 0 ? 0 : DensityUtils.dipToPx(8);
			page.addView(cell, lp);
		}
		return page;
	}

	/**
	 * A video: its poster (with a check box in edit mode), and beside it the title, the author's
	 * avatar and name, and how long ago it was uploaded.
	 */
	private View createCell(final HashMap<String, Object> video) {
		final String id = (String) video.get("id");
		LinearLayout cell = new LinearLayout(context);
		cell.setBackgroundColor(0x80000000);
		int padding = DensityUtils.dipToPx(6);
		cell.setPadding(padding, padding, padding, padding);

		FrameLayout posterFrame = new FrameLayout(context);
		cell.addView(posterFrame, new LinearLayout.LayoutParams(DensityUtils.dipToPx(190), LayoutParams.MATCH_PARENT));
		LinearLayout info = new LinearLayout(context);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setPadding(padding * 2, 0, 0, 0);
		cell.addView(info, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		AsyncImageView poster = new AsyncImageView(context);
		poster.setScaleToCropCenter(true);
		poster.execute((String) video.get("poster"), 0);
		posterFrame.addView(poster, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (editMode) {
			CheckBox check = new CheckBox(context);
			check.setChecked(selected.contains(id));
			// the tap goes to the poster, which selects
			check.setClickable(false);
			posterFrame.addView(check, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		// a tap on the video (its poster, or beside the author) opens or selects it
		OnClickListener tap = new OnClickListener() {
			public void onClick(View v) {
				if (!editMode) {
					openVideo(id);
				} else {
					// remove returns false when the id was not selected, so this toggles the
					// selection.
					if (!selected.remove(id)) {
						selected.add(id);
					}
					// The redraw rebuilds the cells, so the check box shows the new state.
					notifyDataSetChanged();
				}
			}
		};
		posterFrame.setOnClickListener(tap);
		// The whole cell takes the same tap, so a tap beside the poster also opens or selects the
		// video.
		cell.setOnClickListener(tap);

		TextView title = new TextView(context);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(16));
		title.setTextColor(0xffffffff);
		title.setText((String) video.get("title"));
		info.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout author = new LinearLayout(context);
		author.setGravity(Gravity.CENTER_VERTICAL);
		info.addView(author, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		AsyncImageView avatar = new AsyncImageView(context);
		avatar.setScaleToCropCenter(true);
		int size = DensityUtils.dipToPx(24);
		avatar.setRound(size / 2);
		avatar.execute((String) video.get("avatar"), ResHelper.getBitmapRes(context, "srec_default_user_icon"));
		avatar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tap on the avatar opens the profile even in edit mode.
				openProfile((String) video.get("userid"));
			}
		});
		author.addView(avatar, new LinearLayout.LayoutParams(size, size));
		TextView nickname = new TextView(context);
		nickname.setSingleLine();
		nickname.setEllipsize(TextUtils.TruncateAt.END);
		nickname.setTextColor(0xddffffff);
		nickname.setText((String) video.get("nickname"));
		nickname.setPadding(padding, 0, padding, 0);
		author.addView(nickname, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		TextView time = new TextView(context);
		time.setTextColor(0x99ffffff);
		time.setText(MilaLiaApi.formatTimeAgo((Long) video.get("createat")));
		info.addView(time);
		return cell;
	}

	/** Opens the video in the online player. */
	protected void openVideo(String videoId) {
		OnlineVideoActivity player = new OnlineVideoActivity();
		player.setVideoId(videoId);
		player.show(context, null);
	}

	/** Opens the profile of a video's author; a list of one user's videos has nothing to open. */
	protected void openProfile(String userId) {
	}
}
