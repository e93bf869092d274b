package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.core.gui.DensityUtils;

import com.mob.tools.utils.ResHelper;

/**
 * Landscape sign-in page: a title and a back label, and in a panel either the sign-in form
 * (account, password, sign-in button, the switch to sign-up) or the sign-up form (nickname,
 * password, confirmation, sign-up button).
 */
public class SrecSigninLand extends RelativeLayout {
	/**
	 * These views are public so the code using this layout can attach listeners and read input.
	 * This class sets no listeners itself.
	 */
	public TextView backButton;
	public TextView switchButton;
	public Button signinButton;
	public Button signupButton;
	public EditText accountInput;
	public EditText passwordInput;
	public EditText nickInput;
	public EditText newPasswordInput;
	public EditText confirmPasswordInput;
	private TextView titleText;
	private LinearLayout signinForm;
	private LinearLayout signupForm;

	public SrecSigninLand(Context context) {
		super(context);
		int margin = DensityUtils.dipToPx(28);
		titleText = new TextView(context);
		// The id lets the back label and the panel place themselves against the title. It only
		// needs to be unique among this layout's children.
		titleText.setId(1);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(28));
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		titleText.setTextColor(0xffffffff);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = margin;
		lp.leftMargin = DensityUtils.dipToPx(43);
		addView(titleText, lp);

		backButton = new TextView(context);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(18));
		backButton.setText(ResHelper.getStringRes(context, "srec_back"));
		backButton.setTextColor(0xffffffff);
		backButton.setGravity(Gravity.CENTER_VERTICAL);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		// Aligning to both the title's top and bottom gives the back label the title's height, and
		// its vertical gravity centres the text on the title's line.
		lp.addRule(ALIGN_TOP, titleText.getId());
		lp.addRule(ALIGN_BOTTOM, titleText.getId());
		lp.rightMargin = margin;
		addView(backButton, lp);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xb0000000);
		int padding = DensityUtils.dipToPx(12);
		panel.setPadding(padding, padding, padding, padding);
		// The panel has a fixed width of 320dp and is centred 8dp below the title.
		lp = new RelativeLayout.LayoutParams(DensityUtils.dipToPx(320), LayoutParams.WRAP_CONTENT);
		lp.addRule(BELOW, titleText.getId());
		lp.addRule(CENTER_HORIZONTAL);
		lp.topMargin = DensityUtils.dipToPx(8);
		addView(panel, lp);

		// Both forms live in the same panel. showSignin and showSignup keep exactly one of them
		// visible.
		signinForm = addForm(panel);
		accountInput = addInput(signinForm, "srec_account_hint", false);
		passwordInput = addInput(signinForm, "srec_password_hint", true);
		signinButton = addButton(signinForm, "srec_signin");
		switchButton = new TextView(context);
		switchButton.setText(ResHelper.getStringRes(context, "srec_switch_to_signup"));
		switchButton.setTextColor(0xff8fd0ff);
		switchButton.setGravity(Gravity.CENTER);
		switchButton.setPadding(0, padding, 0, 0);
		signinForm.addView(switchButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		signupForm = addForm(panel);
		nickInput = addInput(signupForm, "srec_nickname_hint", false);
		newPasswordInput = addInput(signupForm, "srec_new_password_hint", true);
		confirmPasswordInput = addInput(signupForm, "srec_confirm_password_hint", true);
		signupButton = addButton(signupForm, "srec_signup");
		// The page always starts on the sign-in form.
		showSignin();
	}

	private LinearLayout addForm(LinearLayout panel) {
		LinearLayout form = new LinearLayout(getContext());
		form.setOrientation(LinearLayout.VERTICAL);
		panel.addView(form, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return form;
	}

	private EditText addInput(LinearLayout form, String hint, boolean password) {
		EditText input = new EditText(getContext());
		input.setSingleLine();
		input.setHint(ResHelper.getStringRes(getContext(), hint));
		input.setTextColor(0xffffffff);
		input.setHintTextColor(0x99ffffff);
		// The password variation only takes effect combined with TYPE_CLASS_TEXT. When password is
		// false, the input is plain text.
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		form.addView(input, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return input;
	}

	private Button addButton(LinearLayout form, String text) {
		Button button = new Button(getContext());
		button.setText(ResHelper.getStringRes(getContext(), text));
		form.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return button;
	}

	public void showSignin() {
		titleText.setText(ResHelper.getStringRes(getContext(), "srec_signin"));
		signinForm.setVisibility(View.VISIBLE);
		// GONE rather than INVISIBLE, so the hidden form takes no space and the panel wraps only
		// the form that is shown.
		signupForm.setVisibility(View.GONE);
	}

	public void showSignup() {
		titleText.setText(ResHelper.getStringRes(getContext(), "srec_signup"));
		signinForm.setVisibility(View.GONE);
		signupForm.setVisibility(View.VISIBLE);
	}
}
