/*
 * Stand-in for MobTools' shell Activity: it shows the FakeActivity page named in its intent and
 * hands the page its lifecycle and key events.
 */
package com.mob.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.util.HashMap;

public class MobUIShell extends Activity {
	static final String EXTRA_PAGE = "page";
	private static final HashMap<String, FakeActivity> pages = new HashMap<String, FakeActivity>();
	private static int lastKey;
	private FakeActivity page;

	static synchronized String register(FakeActivity page) {
		String key = String.valueOf(++lastKey);
		pages.put(key, page);
		return key;
	}

	private static synchronized FakeActivity take(String key) {
		return pages.remove(key);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		page = take(getIntent().getStringExtra(EXTRA_PAGE));
		if (page == null) {
			finish();
			return;
		}
		page.setActivity(this);
		page.onCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (page != null) {
			page.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (page != null) {
			page.onPause();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (page != null && page.onKeyEvent(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
		if (page != null) {
			page.sendResult();
		}
	}

	@Override
	protected void onDestroy() {
		if (page != null) {
			page.onDestroy();
		}
		super.onDestroy();
	}
}
