/*
 * Shows a user's profile page in landscape. The layout is built at once, then the profile is
 * fetched behind a progress dialog. When it arrives the header is filled, the user's video list is
 * attached and the list is refreshed. The back button closes the host.
 */
package cn.milalia.gui.activities.land;

import android.app.Dialog;
import android.view.View;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.BaseProfileActivity;
import cn.milalia.gui.components.land.VideoListAdapter;
import cn.milalia.gui.layouts.land.SrecMyProfileLand;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/** 用户个人主页页面类 */
public class ProfileActivity extends BaseProfileActivity implements
		android.view.View.OnClickListener {
	private SrecMyProfileLand profileView;
	private HashMap<String, Object> profileData;
	private VideoListAdapter videoAdapter;

	@Override
	public void initContent() {
		// 创建界面
		profileView = new SrecMyProfileLand(host.getContext());
		setContent(profileView);

		// 载入资料
		Dialog pDialog = DensityUtils.createProgressDialog(host.getContext());
		pDialog.show();
		// The order matters: videoAdapter is created only in initVideoList, so refresh has to come
		// after it.
		ResultCallback callback = new ResultCallback() {
			@SuppressWarnings("unchecked")
			public void onResult(Object result) {
				profileData = (HashMap<String, Object>) result;
				bindProfile();
				initVideoList();
				videoAdapter.refresh();
			}
		};
		callback.setDialog(pDialog);
		MilaLiaApi.getProfile(userId, callback);
	}

	@SuppressWarnings("ResourceType")
	private void bindProfile() {
		profileView.backButton.setOnClickListener(this);
		int labelBack = ResHelper.getStringRes(host.getContext(), "srec_back");
		profileView.backLabel.setText(labelBack);

		// 头像
		int width = DensityUtils.dipToPx(28);
		// Rounds the avatar using 28 dp converted to pixels. While the avatar URL loads, or if it
		// is missing, the default user icon resource is passed as the fallback.
		profileView.avatarView.setRound(width);
		int defRes = ResHelper.getBitmapRes(host.getContext(),
				"srec_default_user_icon");
		String iconUrl = (String) profileData.get("avatar");
		profileView.avatarView.execute(iconUrl, defRes);

		// 昵称
		String nick = (String) profileData.get("nickname");
		profileView.nicknameText.setText(nick);

		// 视频数量
		int labelRes = ResHelper.getStringRes(host.getContext(),
				"srec_video_sum");
		// Fills the video-count string resource with "videonum" as text. A missing value becomes
		// "null".
		String videoSumText = host.getContext().getString(labelRes,
				String.valueOf(profileData.get("videonum")));
		profileView.videoCountText.setText(videoSumText);

		// 切换到资料显示页面
		profileView.profileContent.setVisibility(View.VISIBLE);
		profileView.placeholderView.setVisibility(View.GONE);
	}

	private void initVideoList() {
		videoAdapter = new VideoListAdapter(host.getContext());
		videoAdapter.setActivity(host);
		videoAdapter.setUserId(userId);
		// The adapter gets the same count text view that was just filled, so the count it shows
		// can also change through the list.
		videoAdapter.setCountView(profileView.videoCountText);
		profileView.videoList.setAdapter(videoAdapter);
	}

	public void onClick(View v) {
		if (v.equals(profileView.backButton)) {
			host.finish();
		}
	}

}
