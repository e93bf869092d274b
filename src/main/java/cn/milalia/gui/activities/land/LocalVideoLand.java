/*
 * Lists the videos stored on the device. initContent builds the layout, attaches a
 * LocalVideoAdapter bound to the host and starts loading. onClick finishes the host on back and
 * asks the adapter to reload on refresh.
 */
package cn.milalia.gui.activities.land;

import android.view.View;
import android.view.View.OnClickListener;

import cn.milalia.core.gui.videolist.SrecLocalVideoLand;
import cn.milalia.gui.activities.BaseLocalVideoPage;
import cn.milalia.gui.activities.LocalVideoHost;
import cn.milalia.gui.components.land.LocalVideoAdapter;

/**
 * 本地视频列表页
 */
public class LocalVideoLand extends BaseLocalVideoPage implements OnClickListener {
	private SrecLocalVideoLand view;
	private LocalVideoAdapter adapter;
	
	/** 初始化页面 */
	@Override
	public void initContent() {
		view = new SrecLocalVideoLand(((LocalVideoHost) host).getContext());
		setPageView(view);
		
		view.backButton.setOnClickListener(this);
		view.refreshButton.setOnClickListener(this);
		adapter = new LocalVideoAdapter(((LocalVideoHost) host).getContext());
		adapter.setActivity(host);
		// The hint view is hidden before loading starts, and any later visibility changes are left
		// to the adapter.
		view.hintView.setVisibility(View.GONE);
		view.videoList.setAdapter(adapter);
		// Loading starts only once the adapter is attached to the list.
		adapter.loadVideos();
	}
	
	@Override
	public void onClick(View view) {
		if (view.equals(this.view.backButton)) {
			((LocalVideoHost) host).finish();
		} else if (view.equals(this.view.refreshButton)) {
			adapter.reloadVideos();
		}
	}
}
