/*
 * Shows another user's profile header and videos. initContent shows a loading dialog and requests
 * the profile for userId. Only a successful reply fills the header and then builds and refreshes
 * the video adapter. If the returned video count cannot be parsed, the count falls back to 0,
 * which also shows the empty view.
 */
package cn.milalia.gui.activities.land;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.BaseProfileVideosPage;
import cn.milalia.gui.activities.ProfileVideosHost;
import cn.milalia.gui.components.land.ProfileVideoAdapter;
import cn.milalia.gui.layouts.land.SrecMyProfileLand;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/**
 * 用户信息页，包括个人信息和视频列表
 */
public class ProfileVideosLand extends BaseProfileVideosPage implements OnClickListener {
	
	private SrecMyProfileLand profileView;
	/**
	 * Created only after the profile request succeeds, so it stays null until then.
	 */
	private ProfileVideoAdapter videoAdapter;
	
	@Override
	public void initContent() {
		profileView = new SrecMyProfileLand(((ProfileVideosHost) host).getContext());
		setPageView(profileView);
		profileView.backButton.setOnClickListener(this);
		
		// 先显示加载框
		Dialog dialog = DensityUtils.createLoadingDialog(((ProfileVideosHost) host).getContext());
		dialog.show();
		ResultCallback callback = new ResultCallback() {
			public void onSuccess(Object t) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> userInfo = (HashMap<String, Object>) t;
				try {
					// A missing videonum becomes the string "null", fails to parse and is caught,
					// giving a count of 0.
					int videos = ResHelper.parseInt(String.valueOf(userInfo.get("videonum")));
					showVideoCount(videos);
				} catch (Throwable t1) {
					Logger.getInstance().warn(t1);
					showVideoCount(0);
				}
				// The list is attached after the header, and only then refreshed.
				setupVideoList();
				videoAdapter.refresh();
			}
		};
		callback.attachDialog(dialog);
		MilaLiaApi.getProfile(userId, callback);
	}
	
	/** 显示视频个数 */
	private void showVideoCount(int videos) {
		// The header fields are bound here, so they stay empty until the info request succeeds.
		profileView.backLabel.setText(ResHelper.getStringRes(((ProfileVideosHost) host).getContext(), "srec_back"));
		int avatarRound = DensityUtils.dipToPx(28);
		profileView.avatarView.setRound(avatarRound);
		int defaultAvatar = ResHelper.getBitmapRes(((ProfileVideosHost) host).getContext(), "srec_default_user_icon");
		profileView.avatarView.execute(avatarUrl, defaultAvatar);
		profileView.nicknameText.setText(title);
		int resId = ResHelper.getStringRes(((ProfileVideosHost) host).getContext(), "srec_video_sum");
		// Unlike ProfileLand, the count is passed to the format string as an int.
		String text = ((ProfileVideosHost) host).getContext().getString(resId, videos);
		profileView.videoCountText.setText(text);
		// This page shows the empty view only when the user has no videos, and always hides the
		// local-videos button.
		profileView.emptyView.setVisibility(videos > 0 ? View.GONE : View.VISIBLE);
		profileView.localVideosButton.setVisibility(View.GONE);
	}
	
	/** 设置视频列表 */
	private void setupVideoList() {
		videoAdapter = new ProfileVideoAdapter(((ProfileVideosHost) host).getContext());
		videoAdapter.setActivity(host);
		// The adapter is scoped to this page's userId, so it lists that user's videos.
		videoAdapter.setUserId(userId);
		videoAdapter.setCountView(profileView.videoCountText);
		profileView.videoList.setAdapter(videoAdapter);
	}
	
	@Override
	public void onClick(View view) {
		if (view.equals(profileView.backButton)) {
			((ProfileVideosHost) host).finish();
		}
	}
}
