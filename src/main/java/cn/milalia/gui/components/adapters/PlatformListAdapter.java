/*
 * Lists share platforms by name; each row shows the platform's label and either the bound
 * account's user name or a bind prompt. A tap toggles binding. The adapter is its own click
 * listener and tags each row with its platform name. onClick logs out of a bound platform at once,
 * or starts a login. The login's completion or error is posted through UIHandler before the list
 * is redrawn or a failure toast is shown. setPlatforms does not redraw the list by itself.
 */
package cn.milalia.gui.components.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.GuiUtils;

import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;
import com.mob.wrappers.ShareSDKWrapper;

import java.util.HashMap;

public class PlatformListAdapter extends BaseAdapter implements View.OnClickListener {
	private String[] platforms;

	public void setPlatforms(String[] platforms) {
		this.platforms = platforms;
	}

	public int getCount() {
		return platforms == null ? 0 : platforms.length;
	}

	public Object getItem(int position) {
		return getPlatform(position);
	}

	public String getPlatform(int position) {
		// With platforms set, a position outside the array throws rather than returning null.
		return platforms == null ? null : platforms[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		if (convertView == null) {
			// The row is built once: a label that wraps its text, then a right-aligned name with
			// weight 1 that takes the remaining width.
			LinearLayout llPlatform = new LinearLayout(context);
			int padding = GuiUtils.scaleSize(23);
			llPlatform.setPadding(padding, 0, padding, 0);
			convertView = llPlatform;

			TextView tv = new TextView(context);
			tv.setTextColor(0xffffffff);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GuiUtils.scaleSize(18));
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, GuiUtils.scaleSize(68));
			llPlatform.addView(tv, llp);

			tv = new TextView(context);
			tv.setTextColor(0xffffffff);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GuiUtils.scaleSize(18));
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			llPlatform.addView(tv, llp);
		}

		String platform = getPlatform(position);
		LinearLayout llPlatform = (LinearLayout) convertView;
		// onClick recovers the platform name through toString on this tag.
		llPlatform.setTag(new StringBuilder(platform));
		llPlatform.setOnClickListener(this);

		TextView tvPlatform = (TextView) llPlatform.getChildAt(0);
		try {
			// The label resource is named ssdk_ plus the lower-cased platform name, so a name X
			// reads ssdk_x; a failure is logged and the recycled row keeps its old text.
			String pn = platform.toLowerCase();
			int resid = ResHelper.getStringRes(context, "ssdk_" + pn);
			tvPlatform.setText(resid);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		TextView tvNickname = (TextView) llPlatform.getChildAt(1);
		try {
			// Login state is queried on every bind, so a redraw is enough to show a change of
			// binding.
			boolean logined = ShareSDKWrapper.isLogin(platform);
			if (logined) {
				String nickname = ShareSDKWrapper.getUserName(platform);
				tvNickname.setText(nickname);
			} else {
				int resid = ResHelper.getStringRes(context, "srec_bind_the_platform");
				tvNickname.setText(resid);
			}
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		return convertView;
	}

	public void onClick(View v) {
		final String platform = v.getTag().toString();
		// Logging out needs no callback, so the list is redrawn at once.
		if (ShareSDKWrapper.isLogin(platform)) {
			ShareSDKWrapper.logout(platform);
			notifyDataSetChanged();
		} else {
			ShareSDKWrapper.login(platform, new ShareSDKWrapper.CallbackWrapper() {
				public void onComplete(String platform, int action, HashMap<String, Object> res) {
					// Completion only redraws, so the row switches from the bind prompt to the
					// user name.
					Handler.Callback callback = new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							notifyDataSetChanged();
							return false;
						}
					};
					UIHandler.sendEmptyMessage(0, callback);
				}

				public void onError(String platform, int action, Throwable t) {
					Handler.Callback callback = new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							// The toast uses the clicked row's context, captured from the view
							// passed to onClick.
							Context context = v.getContext();
							int resid = ResHelper.getStringRes(context, "srec_operation_failed");
							Toast.makeText(context, resid, Toast.LENGTH_SHORT).show();
							return false;
						}
					};
					UIHandler.sendEmptyMessage(0, callback);
				}

				// A cancelled login changes nothing, so neither a redraw nor a message is sent.
				public void onCancel(String platform, int action) {
				}
			});
		}
	}

}
