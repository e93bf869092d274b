/*
 * Landscape profile-editing page: it builds the edit layout, hands it the host, and closes the
 * host when the title bar is tapped.
 */
package cn.milalia.gui.activities.land;

import android.view.View;

import cn.milalia.gui.activities.BaseConfigActivity;
import cn.milalia.gui.layouts.land.SrecProfileConfigLand;

/** 用户资料编辑页面 */
public class ProfileConfigActivity extends BaseConfigActivity implements
		android.view.View.OnClickListener {
	private SrecProfileConfigLand configView;

	@Override
	public void initContent() {
		configView = new SrecProfileConfigLand(host.getContext());
		configView.setActivity(host);
		setContent(configView);
		configView.titleBar.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.equals(configView.titleBar)) {
			host.finish();
		}
	}

}
