/*
 * Shows the change-password form, checks the three fields locally and sends the change request,
 * then closes the page. initContent builds the layout and wires the back and confirm buttons to
 * onClick. When no password is stored, the old-password row and account row are hidden and the old
 * field is pre-filled. On confirm, a loading dialog is attached to the callback, and a successful
 * change hands the host a result map with "signout" set to true before finishing.
 */
package cn.milalia.gui.activities.land;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.BaseLandPage;
import cn.milalia.gui.activities.HostActivity;
import cn.milalia.gui.layouts.land.SrecChangePasswordLand;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/**
 * 修改登录密码页
 */
public class ChangePasswordLand extends BaseLandPage implements OnClickListener {
	/**
	 * Layout holding the back and confirm buttons and the three password fields; it is created in
	 * initContent and read in onClick.
	 */
	private SrecChangePasswordLand view;
	
	/** 初始化页面 */
	@Override
	public void initContent() {
		view = new SrecChangePasswordLand(((HostActivity) host).getContext());
		setPageView(view);
		
		view.backButton.setOnClickListener(this);
		// With no stored password, the old password cannot be asked for, so its row is hidden and
		// the field gets non-empty text so that the empty check in onClick still passes.
		if (TextUtils.isEmpty(UserManager.getInstance().getPassword())) {
			view.oldPasswordField.setText("unknwon");
			((View) view.oldPasswordField.getParent()).setVisibility(View.GONE);
			view.accountRow.setVisibility(View.GONE);
		}
		view.confirmButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Only the back and confirm buttons get this listener, so any view other than back is
		// treated as confirm.
		if (view.equals(this.view.backButton)) {
			((HostActivity) host).finish();
		} else {
			// Fields are trimmed before checking, so a value of spaces alone counts as empty.
			String oldPassword = this.view.oldPasswordField.getText().toString().trim();
			if (oldPassword.length() <= 0) {
				int resId = ResHelper.getStringRes(((HostActivity) host).getContext(), "srec_old_psw_is_empty");
				Toast.makeText(((HostActivity) host).getContext(), resId, Toast.LENGTH_SHORT).show();
				return;
			}
			String newPassword = this.view.newPasswordField
					.getText().toString().trim();
			// Length is measured after trimming: "  abc12 " trims to "abc12", which has 5
			// characters, so it is rejected.
			if (newPassword.length() < 6) {
				int resId = ResHelper.getStringRes(((HostActivity) host).getContext(), "srec_len_of_psw_must_longer_than_6");
				Toast.makeText(((HostActivity) host).getContext(), resId, Toast.LENGTH_SHORT).show();
				return;
			}
			String rePassword = this.view.confirmPasswordField.getText().toString().trim();
			// Any difference between the new password and its confirmation stops the request with
			// the not-confirmed message.
			if (newPassword.length() <= 0 || !newPassword.equals(rePassword)) {
				int resId = ResHelper.getStringRes(((HostActivity) host).getContext(), "srec_psw_not_be_conf");
				Toast.makeText(((HostActivity) host).getContext(), resId, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Dialog dialog = DensityUtils.createLoadingDialog(((HostActivity) host).getContext());
			dialog.show();
			ResultCallback callback = new ResultCallback() {
				public void onSuccess(Object t) {
					int resId = ResHelper.getStringRes(((HostActivity) host).getContext(), "srec_password_changed");
					Toast.makeText(((HostActivity) host).getContext(), resId, Toast.LENGTH_SHORT).show();
					
					HashMap<String, Object> result = new HashMap<String, Object>();
					// The "signout" key tells the caller that the user must sign in again after
					// the change.
					result.put("signout", true);
					((HostActivity) host).setResult(result);
					((HostActivity) host).finish();
				}
			};
			// The loading dialog is handed to the callback so that it is tied to the request's
			// outcome.
			callback.attachDialog(dialog);
			MilaLiaApi.changePassword(oldPassword, newPassword, callback);
		}
	}
}
