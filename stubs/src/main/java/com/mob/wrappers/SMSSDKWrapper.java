/*
 * Stand-in for MobSDK's SMSSDK wrapper (com.mob.wrappers.SMSSDKWrapper), written from this SDK's
 * callers: SMSSDK's verification page, here a page that asks for the country code and the phone
 * number and answers them as verified (afterEvent with SMSSDK's "submit verification code" event
 * and result -1, "complete"). No message is sent. Going back answers nothing.
 */
package com.mob.wrappers;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;

import java.util.HashMap;

public class SMSSDKWrapper {
	private static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	private static final int RESULT_COMPLETE = -1;

	public static void showVerificationPage(final CallbackWrapper callback) {
		new FakeActivity() {
			public void onCreate() {
				LinearLayout page = new LinearLayout(getContext());
				page.setOrientation(LinearLayout.VERTICAL);
				final EditText country = new EditText(getContext());
				country.setText("86");
				country.setInputType(InputType.TYPE_CLASS_PHONE);
				page.addView(country);
				final EditText phone = new EditText(getContext());
				phone.setHint("Phone number");
				phone.setInputType(InputType.TYPE_CLASS_PHONE);
				page.addView(phone);
				Button submit = new Button(getContext());
				submit.setText("Verify");
				submit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (phone.length() > 0) {
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("country", country.getText().toString());
							data.put("phone", phone.getText().toString());
							finish();
							callback.afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
						}
					}
				});
				page.addView(submit);
				activity.setContentView(page);
			}
		}.show(MobSDK.getContext(), null);
	}

	/** What the verification answers. */
	public static class CallbackWrapper {

		protected void afterEvent(int event, int result, Object data) {
		}
	}
}
