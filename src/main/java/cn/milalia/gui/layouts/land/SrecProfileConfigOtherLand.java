/*
 * Builds the landscape "other settings" panel of the profile screen as three stacked parts: a
 * cache row, a password row, and a sign-out button that fills the remaining height. A
 * CacheSizeLoader thread fills the cache row's label. It reads the cache directory size and the
 * local video count, then posts the text back through UIHandler. Clearing the cache runs on a new
 * thread and starts a fresh loader afterwards. The password row and signOut both hand their
 * results to the host FakeActivity, so setActivity has to be called before either is tapped.
 */
package cn.milalia.gui.layouts.land;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.LocalVideos;
import cn.milalia.biz.AccountManager;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.gui.FAUser;
import cn.milalia.core.gui.GuiUtils;
import cn.milalia.gui.activities.PasswordVerifyPage;
import cn.milalia.gui.activities.ConfigHost;
import cn.milalia.uploader.biz.UploadItem;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;
import com.mob.wrappers.ShareSDKWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class SrecProfileConfigOtherLand extends LinearLayout implements FAUser {
	/**
	 * Host page that receives results and is finished on sign-out. It stays null until setActivity
	 * is called, and the password and sign-out handlers dereference it.
	 */
	private FakeActivity activity;
	
	public SrecProfileConfigOtherLand(Context context) {
		super(context);
		buildLayout(context);
	}
	
	public SrecProfileConfigOtherLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout(context);
	}
	
	public SrecProfileConfigOtherLand(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context);
	}
	
	/**
	 * The activity is expected to be a ConfigHost; the password row and the password prompt
	 * in signOut cast it without checking.
	 */
	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}
	
	/** 构造布局 */
	private void buildLayout(final Context context) {
		setOrientation(VERTICAL);
		
		// The 23dp is used twice, as the panel's left padding and as each row's side margins, so
		// row content starts 46dp from the left edge.
		int padding = GuiUtils.dp(23);
		setPadding(padding, 0, 0, 0);
		
		// 清除缓存
		LinearLayout llCache = new LinearLayout(context);
		// This 68dp height is shared by the cache and password rows and reused for the
		// change-password text.
		int clearCacheHeight = GuiUtils.dp(68);
		LayoutParams lpCache = new LayoutParams(LayoutParams.MATCH_PARENT, clearCacheHeight);
		lpCache.rightMargin = padding;
		lpCache.leftMargin = padding;
		addView(llCache, lpCache);
		
		final TextView txtCache = new TextView(context);
		txtCache.setTextColor(0xffffffff);
		int textSize = GuiUtils.dp(18);
		txtCache.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		txtCache.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams lpTxtCache = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		llCache.addView(txtCache, lpTxtCache);
		// The label starts empty and is filled asynchronously. A Thread cannot be started twice,
		// so every refresh creates a new loader instance.
		CacheSizeLoader loader = new CacheSizeLoader();
		loader.setTargetView(txtCache);
		loader.start();
		
		TextView txtClearCache = new TextView(context);
		txtClearCache.setTextColor(0xffffffff);
		txtClearCache.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		int id = ResHelper.getStringRes(context, "srec_clear_cache");
		txtClearCache.setText(id);
		txtClearCache.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		LayoutParams lpTxtClearCache = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Weight 1 gives this text the row's remaining width, and right gravity pushes it to the
		// edge opposite the size label.
		lpTxtClearCache.weight = 1;
		llCache.addView(txtClearCache, lpTxtClearCache);
		txtClearCache.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing runs off the UI thread, and every tap starts another thread. The toast
				// and label refresh happen only when clearCache returns normally. If it throws,
				// the exception is logged and the label keeps its old value.
				new Thread() {
					public void run() {
						try {
							LocalVideos.clearCache();
							UIHandler.sendEmptyMessage(0, new Handler.Callback() {
								public boolean handleMessage(Message msg) {
									int id = ResHelper.getStringRes(context, "srec_cache_cleared");
									Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
									CacheSizeLoader loader = new CacheSizeLoader();
									loader.setTargetView(txtCache);
									loader.start();
									return false;
								}
							});
						} catch(Throwable t) {
							Logger.getLogger().w(t);
						}
					}
				}.start();
			}
		});
		
		View v = new View(context);
		v.setBackgroundColor(0xff2378d5);
		int h = GuiUtils.dp(1);
		addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
		
		// 密码管理
		LinearLayout llPsw = new LinearLayout(context);
		LayoutParams lpPsw = new LayoutParams(LayoutParams.MATCH_PARENT, clearCacheHeight);
		lpPsw.rightMargin = padding;
		lpPsw.leftMargin = padding;
		addView(llPsw, lpPsw);

		TextView txtPswLabel = new TextView(context);
		txtPswLabel.setTextColor(0xffffffff);
		txtPswLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		txtPswLabel.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams lpPswLabel = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		id = ResHelper.getStringRes(context, "srec_change_password_title");
		txtPswLabel.setText(id);
		llPsw.addView(txtPswLabel, lpPswLabel);
		
		TextView txtChangePsw = new TextView(context);
		txtChangePsw.setTextColor(0xffffffff);
		txtChangePsw.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		id = ResHelper.getStringRes(context, "srec_change_psw");
		txtChangePsw.setText(id);
		txtChangePsw.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		LayoutParams lpTxtChangePsw = new LayoutParams(LayoutParams.MATCH_PARENT, clearCacheHeight);
		lpTxtChangePsw.weight = 1;
		llPsw.addView(txtChangePsw, lpTxtChangePsw);
		txtChangePsw.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final ConfigHost profileActivity = (ConfigHost) activity;
				PasswordVerifyPage page = new PasswordVerifyPage();
				page.setData(profileActivity.getProfileData());
				page.showForResult(getContext(), null, new FakeActivity() {
					public void onResult(HashMap<String, Object> data) {
						// String.valueOf lets the check accept either a Boolean true, which
						// signOut puts, or the string "true". Any other value, or a null map,
						// leaves this screen open.
						if (null != data && "true".equals(String.valueOf(data.get("signout")))) {
							profileActivity.setResult(data);
							profileActivity.finish();
						}
					}
				});
			}
		});
		
		v = new View(context);
		v.setBackgroundColor(0xff2378d5);
		addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
		
		// 注销账号
		RelativeLayout rlSignOut = new RelativeLayout(context);
		LayoutParams lpSignOut = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// WRAP_CONTENT with weight 1 makes this container take the panel's leftover height, so the
		// 162x36dp button sits centred below the two rows.
		lpSignOut.weight = 1;
		addView(rlSignOut, lpSignOut);

		TextView btnSignOut = new TextView(context);
		int w = GuiUtils.dp(162);
		int hh = GuiUtils.dp(36);
		RelativeLayout.LayoutParams lpBtnSignOut = new RelativeLayout.LayoutParams(w, hh);
		lpBtnSignOut.addRule(RelativeLayout.CENTER_IN_PARENT);
		id = ResHelper.getBitmapRes(context, "srec_signout_btn_back");
		btnSignOut.setBackgroundResource(id);
		btnSignOut.setGravity(Gravity.CENTER);
		id = ResHelper.getStringRes(context, "srec_signout");
		btnSignOut.setText(id);
		btnSignOut.setTextColor(0xffffffff);
		btnSignOut.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		btnSignOut.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				signOut();
			}
		});
		rlSignOut.addView(btnSignOut, lpBtnSignOut);
	}
	
	/** 注销帐号 */
	@SuppressWarnings("unchecked")
	private void signOut() {
		// With no stored accounts, the password page is opened with show rather than
		// showForResult, so this panel never sees its outcome. With accounts present, the session
		// is torn down at once.
		if (SessionManager.getInstance().getAccounts().isEmpty()) {
			// 此方式登录的用户必须先进行密码验证
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext()); 
			int id = ResHelper.getStringRes(getContext(), "srec_password_is_needed");
			builder.setMessage(id); 
			id = ResHelper.getStringRes(getContext(), "srec_yes");
			builder.setPositiveButton(id, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						PasswordVerifyPage page = new PasswordVerifyPage();
						page.setData(((ConfigHost) activity).getProfileData());
						page.show(getContext(), null);
					}
				}
			}); 
			// Because the dialog is not cancelable, back and outside taps cannot dismiss it, and
			// its only button is the positive one.
			builder.setCancelable(false);
			builder.show(); 
		} else {
			// 退出当前用户
			AccountManager.setLoggedIn(false);
			
			// 清除所有登录信息以及销毁token
			try {
				// The logged-in flag is already cleared before this block. A failure here is only
				// logged, and the host still receives the sign-out result below.
				SessionManager.getInstance().clearSession();
				String[] plats = ShareSDKWrapper.getPlatformList();
				// A null platform list is skipped. Otherwise each platform is logged out in turn,
				// and an exception ends the loop at that platform.
				if (null != plats) {
					for (String plat : plats) {
						ShareSDKWrapper.logout(plat);
					}
				}
			} catch(Throwable t) {
				Logger.getLogger().w(t);
			}
			HashMap<String, Object> data = new HashMap<String, Object>();
			// This is the same key the password row's result handler checks, so both paths report
			// sign-out in one format.
			data.put("signout", true);
			activity.setResult(data);
			activity.finish();
		}
	}
	
	/** 加载缓存大小 */
	private static class CacheSizeLoader extends Thread {
		/**
		 * Must be set before start, because run reads its context immediately and later writes the
		 * final text into it.
		 */
		private TextView target;
		
		public void setTargetView(TextView target) {
			this.target = target;
		}
		
		public void run() {
			final Context c = target.getContext();
			String cachePath = ResHelper.getCachePath(c, null);
			// 1.得到缓存大小
			long size = 0;
			try {
				// If reading the size fails, size stays 0 and the label shows "0 B".
				size = ResHelper.getFileSize(cachePath);
			} catch(Throwable t) {
				Logger.getLogger().w(t);
			}
			
			// 2.得到本地视频数量
			ArrayList videos = UploadItem.getLocalItems();
			// A null list is counted as zero videos.
			final int videoCount = videos == null ? 0 : videos.size();
			
			final Resources resources = c.getResources();
			int id = ResHelper.getStringRes(c, "srec_cache_size_x");
			// Sizes under 1000 bytes are shown raw. Below 1024*1024 the value is divided by 1000
			// and truncated to two decimals, e.g. 123456 becomes 12345 and then 123.45 KB. Larger
			// sizes are divided by 1,000,000 the same way, e.g. 5,250,000 becomes 525 and then
			// 5.25 MB.
			final String sizeFormat = resources.getString(id, 
					size < 1000 ? (size + " B") :
					(size < (1024 * 1024) ? ((((int) (size / 10f)) / 100f) + " KB") :
					((((int) (size / 10000f)) / 100f) + " MB")));
			id = ResHelper.getPluralsRes(c, "srec_there_are_x_local_videos");
			// The plural form is picked by videoCount, and String.format then inserts the same
			// count into that form.
			final String clipCountFormat = String.format(resources.getQuantityString(id, videoCount), videoCount);
			
			// 3.更新显示
			UIHandler.sendEmptyMessage(0, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					// Runs on the UI thread through UIHandler and joins both strings as "size
					// (count)".
					target.setText(String.format("%s (%s)", sizeFormat, clipCountFormat));
					return false;
				}
			});
		}
	}
}
