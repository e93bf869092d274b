/*
 * Landscape sign-in and sign-up page that switches between the two forms using the mode field.
 * Each submit checks the trimmed inputs locally and shows a toast on the first failure. Otherwise
 * it calls the API behind a progress dialog. On success it puts a result map with status 200 on
 * the host and closes the host.
 */
package cn.milalia.gui.activities.land;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.BaseSigninActivity;
import cn.milalia.gui.layouts.land.SrecSigninLand;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/** 用户登录和注册页面类 */
public class SigninActivity extends BaseSigninActivity implements
		View.OnClickListener {
	/**
	 * 0 shows the sign-in form, the default; 1 shows the sign-up form.
	 */
	private int mode;
	private SrecSigninLand signinView;
	/**
	 * Time of the last sign-up that was let through, in milliseconds. It starts at 0, so the first
	 * tap always gets through.
	 */
	private long lastClickTime;

	@Override
	public void initContent() {
		signinView = new SrecSigninLand(host.getContext());
		setContent(signinView);
		signinView.backButton.setOnClickListener(this);
		signinView.switchButton.setOnClickListener(this);
		signinView.signinButton.setOnClickListener(this);
		signinView.signupButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.equals(signinView.backButton)) {
			if (mode == 0) {
				host.finish();
			} else {
				mode = 0;
				signinView.showSignin();
				// Listeners are attached again after every form switch, so the buttons the view
				// exposes after switching still send their clicks here.
				signinView.backButton.setOnClickListener(this);
				signinView.switchButton.setOnClickListener(this);
				signinView.signinButton.setOnClickListener(this);
				signinView.signupButton.setOnClickListener(this);
			}
		} else if (v.equals(signinView.switchButton)) {
			mode = 1;
			signinView.showSignup();
			signinView.backButton.setOnClickListener(this);
			signinView.switchButton.setOnClickListener(this);
			signinView.signinButton.setOnClickListener(this);
			signinView.signupButton.setOnClickListener(this);
		} else if (v.equals(signinView.signinButton)) {
			signin();
		} else if (v.equals(signinView.signupButton)) {
			long time = System.currentTimeMillis();
			// Taps on sign-up closer than 2000 ms apart are dropped. For example, a tap at 1000 ms
			// followed by one at 2500 ms is only 1500 ms apart, so the second is ignored. Sign-in
			// has no such guard.
			if (time - lastClickTime > 2000) {
				lastClickTime = time;
				signup();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In sign-up mode the back key returns to the sign-in form and is consumed. In sign-in
		// mode it is passed to the base class.
		if (mode == 1 && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			mode = 0;
			signinView.showSignin();
			signinView.backButton.setOnClickListener(this);
			signinView.switchButton.setOnClickListener(this);
			signinView.signinButton.setOnClickListener(this);
			signinView.signupButton.setOnClickListener(this);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void signin() {
		String account = signinView.accountInput.getText().toString().trim();
		// Both fields are trimmed, so input made only of spaces counts as empty and fails with the
		// generic sign-in message.
		if (account.length() <= 0) {
			int msg = ResHelper.getStringRes(host.getContext(),
					"srec_signin_failed");
			Toast.makeText(host.getContext(), msg, Toast.LENGTH_SHORT).show();
			return;
		}

		String password = signinView.passwordInput.getText().toString().trim();
		if (password.length() <= 0) {
			int msg = ResHelper.getStringRes(host.getContext(),
					"srec_signin_failed");
			Toast.makeText(host.getContext(), msg, Toast.LENGTH_SHORT).show();
			return;
		}

		Dialog pDialog = DensityUtils.createProgressDialog(host.getContext());
		pDialog.show();
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result) {
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("status", 200);
				host.setResult(res);
				host.finish();
			}
		};
		callback.setDialog(pDialog);
		callback.setErrorMessage("srec_signin_failed");
		MilaLiaApi.signIn(account, password, callback);
	}

	@Override
	public void signup() {
		String nickName = signinView.nickInput.getText().toString().trim();
		// The length is measured in word units by ResHelper, and 3 to 14 inclusive is accepted.
		// For example, a length of 2 shows the too-short toast and 15 shows the too-long one.
		int rawLen = ResHelper.getTextLengthInWord(nickName);
		if (rawLen < 3) {
			int msg = ResHelper.getStringRes(
					host.getContext(),
					"srec_len_of_nick_must_longer_than_2_char_or_3_word");
			Toast.makeText(host.getContext(), msg, Toast.LENGTH_SHORT).show();
			return;
		} else if (rawLen > 14) {
			int msg = ResHelper.getStringRes(
					host.getContext(),
					"srec_len_of_nick_must_less_than_7_char_or_14_word");
			Toast.makeText(host.getContext(), msg, Toast.LENGTH_SHORT).show();
			return;
		}

		String password = signinView.newPasswordInput.getText().toString()
				.trim();
		// The password must be at least 6 characters after trimming, and the confirmation must
		// match it exactly after its own trim.
		if (password.length() < 6) {
			int msg = ResHelper.getStringRes(host.getContext(),
					"srec_len_of_psw_must_longer_than_6");
			Toast.makeText(host.getContext(), msg, Toast.LENGTH_SHORT).show();
			return;
		}

		String confirmPassword = signinView.confirmPasswordInput.getText()
				.toString().trim();
		if (password.length() <= 0 || !password.equals(confirmPassword)) {
			int msg = ResHelper
					.getStringRes(host.getContext(), "srec_psw_not_be_conf");
			Toast.makeText(host.getContext(), msg, Toast.LENGTH_SHORT).show();
			return;
		}

		Dialog pDialog = DensityUtils.createProgressDialog(host.getContext());
		pDialog.show();
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result) {
				HashMap<String, Object> res = new HashMap<String, Object>();
				// Gives the host the same status-200 result as sign-in, so whoever reads the
				// host's result cannot tell sign-up from sign-in by this map.
				res.put("status", 200);
				host.setResult(res);
				host.finish();
			}
		};
		callback.setDialog(pDialog);
		callback.setErrorMessage("srec_signup_failed");
		MilaLiaApi.signUp(nickName, password, callback);
	}

}
