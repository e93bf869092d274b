/*
 * Landscape list of sharing platforms for the profile settings, styled with a 1dp divider and no
 * selection highlight. A background thread fetches the platform names and drops those listed in
 * the session's disabled-platform string. It then builds a PlatformListAdapter, which is attached
 * on the UI thread.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ListView;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.gui.GuiUtils;
import cn.milalia.gui.components.adapters.PlatformListAdapter;

import com.mob.tools.utils.UIHandler;
import com.mob.wrappers.ShareSDKWrapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

public class SrecProfileConfigPlatformsLand extends ListView {

	public SrecProfileConfigPlatformsLand(Context context) {
		super(context);
		buildLayout(context);
	}
	
	public SrecProfileConfigPlatformsLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout(context);
	}
	
	public SrecProfileConfigPlatformsLand(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		buildLayout(context);
	}
	
	/** 构造布局 */
	private void buildLayout(Context context) {
		// A zero cache hint and an empty selector drawable keep rows transparent while scrolling
		// and while pressed.
		setCacheColorHint(0);
		setSelector(new ColorDrawable());
		setDivider(new ColorDrawable(0xff2378d5));
		setDividerHeight(GuiUtils.dp(1));
		int padding = GuiUtils.dp(23);
		setPadding(padding, 0, padding, 0);
		// The platform list is loaded on a new thread, and setAdapter is posted to the UI thread.
		new Thread() {
			public void run() {
				try {
					String[] platforms = ShareSDKWrapper.getPlatformList();
					String disabledPlatforms = SessionManager.getInstance().getDisabledPlatforms();
					// Without a disabled list, the fetched array is used as it is, even when it is
					// null.
					if (!TextUtils.isEmpty(disabledPlatforms)) {
						// Disabled names are separated by '='. For example, "A=B" removes A and B
						// and keeps the remaining platforms in their fetched order.
						String[] dps = disabledPlatforms.split("=");
						HashSet<String> dpSet = new HashSet<String>(Arrays.asList(dps));
						Vector<String> enableds = new Vector<String>();
						int len = platforms == null ? 0 : platforms.length;
						for (int i = 0; i < len; i++) {
							if (!dpSet.contains(platforms[i])) {
								enableds.add(platforms[i]);
							}
						}
						platforms = enableds.toArray(new String[enableds.size()]);
					}
					
					PlatformListAdapter adapter = new PlatformListAdapter();
					adapter.setPlatforms(platforms);
					UIHandler.sendEmptyMessage(0, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							SrecProfileConfigPlatformsLand.this.setAdapter(adapter);
							return false;
						}
					});
				} catch(Throwable t) {
					// On failure nothing is posted, so the list is left without an adapter.
					Logger.getLogger().w(t);
				}
			}
		}.start();
	}

}
