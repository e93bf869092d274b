package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.DensityUtils;

import com.mob.tools.utils.ResHelper;

/**
 * Landscape change-password page: the title bar (which goes back), and in a panel the signed-in
 * account, the old password (in a row of its own), the new password, its confirmation and the button.
 */
public class SrecChangePasswordLand extends LinearLayout {
	public View backButton;
	public Button confirmButton;
	public TextView accountRow;
	public EditText oldPasswordField;
	public EditText newPasswordField;
	public EditText confirmPasswordField;

	public SrecChangePasswordLand(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// The whole title bar is kept as the back control, so a tap anywhere on it counts as going
		// back.
		backButton = SrecProfileConfigLand.createTitleBar(context, "srec_change_password");
		addView(backButton, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(48)));

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(VERTICAL);
		panel.setBackgroundColor(0xb0000000);
		int padding = DensityUtils.dipToPx(12);
		panel.setPadding(padding, padding, padding, padding);
		// The panel is a fixed 320dp wide and centred, whatever the screen width in landscape.
		LayoutParams lp = new LayoutParams(DensityUtils.dipToPx(320), LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(panel, lp);

		accountRow = new TextView(context);
		accountRow.setTextColor(0xffffffff);
		// The nickname is read once, here, so the row does not follow later changes to the user.
		accountRow.setText(context.getString(ResHelper.getStringRes(context, "srec_account_x"),
				UserManager.getInstance().getNickname()));
		panel.addView(accountRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// A LinearLayout is horizontal by default, and the old-password field fills this row's
		// full width.
		LinearLayout oldPasswordRow = new LinearLayout(context);
		panel.addView(oldPasswordRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		oldPasswordField = addInput(oldPasswordRow, "srec_old_password_hint");
		newPasswordField = addInput(panel, "srec_new_password_hint");
		confirmPasswordField = addInput(panel, "srec_confirm_password_hint");

		confirmButton = new Button(context);
		confirmButton.setText(ResHelper.getStringRes(context, "srec_change_password"));
		panel.addView(confirmButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private EditText addInput(LinearLayout parent, String hint) {
		EditText input = new EditText(getContext());
		input.setSingleLine();
		input.setHint(ResHelper.getStringRes(getContext(), hint));
		input.setTextColor(0xffffffff);
		input.setHintTextColor(0x99ffffff);
		// The password variation masks the typed text and only takes effect together with the text
		// class.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// These are LinearLayout params, which suits both parents this is called with.
		parent.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return input;
	}
}
