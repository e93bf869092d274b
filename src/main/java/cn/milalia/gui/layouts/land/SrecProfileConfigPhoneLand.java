/*
 * Landscape phone-binding section of the profile settings: a scrollable column holding one
 * tappable line. The line shows the bound phone number, or a prompt when none is stored. Tapping
 * it opens the SMS verification page. On a successful result, the returned country and phone go to
 * AccountManager.bindPhone while a progress dialog is shown, and the line is rewritten once
 * binding succeeds.
 */
package cn.milalia.gui.layouts.land;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.milalia.biz.AccountManager;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.gui.GuiUtils;
import cn.milalia.uploader.biz.ProgressCallback;

import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;
import com.mob.wrappers.SMSSDKWrapper;

import java.util.HashMap;

/** 用户设置页面中的手机配置横屏布局 */
public class SrecProfileConfigPhoneLand extends ScrollView {
	/**
	 * Kept as a field so the binding callback can rewrite it after a successful bind.
	 */
	private TextView phoneText;

	public SrecProfileConfigPhoneLand(Context context) {
		super(context);
		buildLayout(context);
	}
	
	public SrecProfileConfigPhoneLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout(context);
	}
	
	public SrecProfileConfigPhoneLand(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context);
	}
	
	/** 构造布局 */
	private void buildLayout(Context context) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		int padding = GuiUtils.dp(23);
		ll.setPadding(padding, 0, 0, 0);
		// A ScrollView accepts a single child, so every row goes into this vertical column. It
		// uses FrameLayout params because ScrollView extends FrameLayout.
		addView(ll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		phoneText = new TextView(context);
		int phoneHeight = GuiUtils.dp(68);
		LinearLayout.LayoutParams lpPhoneText = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, phoneHeight);
		lpPhoneText.rightMargin = padding;
		lpPhoneText.leftMargin = padding;
		phoneText.setGravity(Gravity.CENTER_VERTICAL);
		phoneText.setSingleLine();
		phoneText.setTextColor(0xffffffff);
		phoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, GuiUtils.dp(18));
		ll.addView(phoneText, lpPhoneText);
		
		// Read once at build time. A null or empty value shows the bind prompt; otherwise the
		// number is formatted into the display string.
		String phone = (String) SessionManager.getInstance().getUserInfo().get("phone");
		if (TextUtils.isEmpty(phone)) {
			int id = ResHelper.getStringRes(context, "srec_bine_phone");
			phoneText.setText(id);
		} else {
			int id = ResHelper.getStringRes(context, "srec_bine_phone_x");
			String text = context.getString(id, phone);
			phoneText.setText(text);
		}
		phoneText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startPhoneVerification();
			}
		});
		
		View v = new View(context);
		v.setBackgroundColor(0xff2378d5);
		int h = GuiUtils.dp(1);
		ll.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
	}
	
	/** 开始手机验证 */
	private void startPhoneVerification() {
		SMSSDKWrapper.showVerificationPage(new SMSSDKWrapper.CallbackWrapper() {
			protected void afterEvent(int event, final int result, final Object alldata) {
				// The result is handled through UIHandler so the dialog and text view are touched
				// on the UI thread. Any result other than -1 is ignored.
				UIHandler.sendEmptyMessage(0, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						if (result == -1) {
							// 验证成功
							HashMap<?, ?> map = (HashMap<?, ?>) alldata;
							final String country = (String) map.get("country");
							final String phone = (String) map.get("phone");
							final Dialog bindingDlg = GuiUtils.createProgressDialog(getContext());
							bindingDlg.show();
							ProgressCallback callback = new ProgressCallback() {
								public void onSuccess(Object result) {
									int id = ResHelper.getStringRes(getContext(), "srec_bine_phone_x");
									String text = getContext().getString(id, phone);
									// Uses the same format string as buildLayout, so a newly bound
									// number looks the same as one loaded at startup.
									phoneText.setText(text);
								}
							};
							// The dialog is handed to the callback instead of being dismissed
							// here, and onSuccess itself only updates the text.
							callback.setDialog(bindingDlg);
							AccountManager.bindPhone(country, phone, callback);
						}
						return false;
					}
				});
			}
		});
	}
}
