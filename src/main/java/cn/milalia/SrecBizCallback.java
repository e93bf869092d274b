package cn.milalia;

import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.Logger;

/** The answer of a server call the SDK makes for the app: onResult gets the result on the UI thread; a failure is logged. */
public abstract class SrecBizCallback<T> implements Handler.Callback {

	@SuppressWarnings("unchecked")
	public boolean handleMessage(Message msg) {
		// arg1 1 means success with the result in obj; anything else means obj holds a Throwable,
		// as dispatchResult sends it.
		if (msg.arg1 == 1) {
			onResult((T) msg.obj);
		} else {
			Logger.getInstance().w((Throwable) msg.obj);
		}
		return false;
	}

	public abstract void onResult(T result);
}
