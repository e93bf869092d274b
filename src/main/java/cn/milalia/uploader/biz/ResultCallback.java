package cn.milalia.uploader.biz;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.biz.Logger;

import com.mob.MobSDK;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/**
 * What a page hands to MilaLiaApi: it gets the answer on the UI thread (arg1 1 with the result,
 * 0 with the error), dismisses the page's loading dialog, shows the page's error message with the
 * server's description on a failure, then calls onSuccess/onResult or onFailure.
 */
public class ResultCallback implements Handler.Callback {
	private Dialog dialog;
	private String errorMessage;

	public boolean handleMessage(Message msg) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (msg.arg1 == 1) {
			onSuccess(msg.obj);
		} else {
			// Any arg1 other than 1 counts as a failure, and obj must then be a Throwable.
			Throwable t = (Throwable) msg.obj;
			Logger.getInstance().w(t);
			showErrorMessage(t);
			onFailure(t);
		}
		return false;
	}

	private void showErrorMessage(Throwable t) {
		// Without a resource name no toast is shown, but onFailure still runs.
		if (errorMessage == null) {
			return;
		}
		Context context = MobSDK.getContext();
		String text = context.getString(ResHelper.getStringRes(context, errorMessage));
		try {
			// The exception message is read as a JSON object; a message that fails to parse leaves
			// only the resource text.
			HashMap<String, Object> error = new Hashon().fromJson(t.getMessage());
			if (error.get("description") != null) {
				text += "\n" + error.get("description");
			}
		} catch (Throwable notJson) {
			// a failure without the server's answer has no description
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Overriding onSuccess without calling super skips onResult.
	 */
	public void onSuccess(Object result) {
		onResult(result);
	}

	public void onResult(Object result) {
	}

	public void onFailure(Throwable t) {
	}

	/** A dialog to dismiss when the answer comes. */
	public void attachDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void setLoadingDialog(Dialog dialog) {
		attachDialog(dialog);
	}

	public void setDialog(Dialog dialog) {
		attachDialog(dialog);
	}

	/** The name of the string resource shown when the call fails. */
	public void setErrorMessage(String resName) {
		errorMessage = resName;
	}

	public void setFailureMessage(String resName) {
		setErrorMessage(resName);
	}
}
