/*
 * Shows the signed-in user's profile header, a summary of pending local uploads and the user's
 * video list with an edit mode for deleting. onCreate sets the window background and builds the
 * view. It binds the cached profile from UserManager, attaches the adapter and starts a server
 * refresh. The refresh writes the new values back into the cached profile and binds it again. The
 * expand and collapse buttons switch the adapter's edit mode and the delete button's visibility
 * together, and returning from the local-videos page with "refresh" rebuilds everything.
 */
package cn.milalia.gui.activities.land;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.BaseGuiPage;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.LocalVideoHost;
import cn.milalia.gui.components.land.VideoListAdapter;
import cn.milalia.gui.layouts.land.SrecMyProfileLand;
import cn.milalia.uploader.biz.ResultCallback;
import cn.milalia.uploader.biz.UploadItem;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/**
 * 个人信息页，包括个人信息和视频列表
 */
public class ProfileLand extends BaseGuiPage implements OnClickListener {
	
	/**
	 * Background image shared with the pages opened from here; null means a computed solid color
	 * is used.
	 */
	private BitmapDrawable background;
	private SrecMyProfileLand profileView;
	private VideoListAdapter adapter;
	
	/** 设置背景 */
	public void setBackground(BitmapDrawable background) {
		this.background = background;
	}
	
	/** 获取背景 */
	public BitmapDrawable getBackground() {
		return background;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (background == null) {
			int color = BitmapHelper.mixAlpha(0x7f000000, 0xffffff);
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
		} else {
			activity.getWindow().setBackgroundDrawable(background);
		}
		
		profileView = new SrecMyProfileLand(activity);
		activity.setContentView(profileView);
		// The cached profile is bound first so the header is filled before loadProfile's network
		// reply arrives.
		bindProfile();
		setupAdapter();
		loadProfile();
		// The adapter must exist before refresh, so setupAdapter has to run first.
		adapter.refresh();
		
		profileView.expandButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanding shows collapse and delete and turns on edit mode, and collapsing
				// reverses all three; the adapter is refreshed so rows redraw in the new mode.
				profileView.expandButton.setVisibility(View.GONE);
				profileView.collapseButton.setVisibility(View.VISIBLE);
				profileView.deleteButton.setVisibility(View.VISIBLE);
				adapter.setEditMode(true);
				adapter.refresh();
			}
		});
		profileView.collapseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				profileView.expandButton.setVisibility(View.VISIBLE);
				profileView.collapseButton.setVisibility(View.GONE);
				profileView.deleteButton.setVisibility(View.GONE);
				adapter.setEditMode(false);
				adapter.refresh();
			}
		});
		profileView.deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.deleteSelected();
			}
		});
	}
	
	/** 绑定个人信息 */
	private void bindProfile() {
		profileView.backButton.setOnClickListener(this);
		// Reads the cached profile map, using the keys loadProfile writes: avatar and videos, plus
		// nickname.
		HashMap<String, Object> profile = UserManager.getInstance().getProfileMap();
		int avatarRound = DensityUtils.dipToPx(28);
		profileView.avatarView.setRound(avatarRound);
		int defaultAvatar = ResHelper.getBitmapRes(activity, "srec_default_user_icon");
		profileView.avatarView.execute((String) profile.get("avatar"), defaultAvatar);
		profileView.nicknameText.setText((String) profile.get("nickname"));
		int videoSumResId = ResHelper.getStringRes(activity, "srec_video_sum");
		String text = activity.getString(videoSumResId,
				String.valueOf(profile.get("videos")));
		profileView.videoCountText.setText(text);
		
		// The preview and count appear only when uploads are pending; otherwise the empty view
		// replaces the local-videos button.
		int size = UploadItem.getPendingUploads().size();
		if (size > 0) {
			try {
				// The thumbnail is requested at the preview's current width; an unmeasured preview
				// or a failed load falls back to a white background through the catch.
				Bitmap bitmap = UploadItem.getThumbnailLoader().loadThumbnail(profileView.localVideosPreview.getWidth());
				Bitmap centered = createCenteredBitmap(bitmap);
				BitmapDrawable bd = new BitmapDrawable(activity.getResources(), centered);
				// setBackground is available only from Jelly Bean, so older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					profileView.localVideosPreview.setBackground(bd);
				} else {
					profileView.localVideosPreview.setBackgroundDrawable(bd);
				}
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
				profileView.localVideosPreview.setBackgroundColor(Color.WHITE);
			}
			int resId = ResHelper.getPluralsRes(activity, "srec_there_are_x_local_videos");
			// The plural form is chosen by size, and String.format then puts the number itself
			// into the chosen text.
			String str = activity.getResources().getQuantityString(resId, size);
			profileView.localVideosCountText.setText(String.format(str, size));
			profileView.emptyView.setVisibility(View.GONE);
			profileView.localVideosButton.setVisibility(View.VISIBLE);
			profileView.localVideosButton.setOnClickListener(this);
		} else {
			profileView.emptyView.setVisibility(View.VISIBLE);
			profileView.localVideosButton.setVisibility(View.GONE);
		}
	}
	
	/** 将缩略图左对齐、垂直居中绘制到预览区大小的位图上 */
	private Bitmap createCenteredBitmap(Bitmap src) throws Throwable {
		int width = profileView.localVideosPreview.getWidth();
		int height = profileView.localVideosPreview.getHeight();
		// The result matches the preview size, so a preview width or height of 0 makes
		// createBitmap throw, and the caller catches it.
		Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The source is drawn at x 0 and centered vertically with integer division: with a height
		// of 100 and a 60-pixel source, y is 20. A taller source gets a negative y and is clipped.
		canvas.drawBitmap(src, 0.0F, (height - src.getHeight()) / 2, paint);
		return dest;
	}
	
	/** 设置video列表 */
	private void setupAdapter() {
		adapter = new VideoListAdapter(activity);
		adapter.setActivity(this);
		// The adapter is given the count view so that it can update the video count text itself.
		adapter.setCountView(profileView.videoCountText);
		profileView.videoList.setAdapter(adapter);
	}
	
	/** 更新个人信息 */
	private void loadProfile() {
		MilaLiaApi.getProfile(null, new ResultCallback() {
			public void onSuccess(Object t) {
				HashMap<String, Object> profile = UserManager.getInstance()
						.getProfileMap();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> userInfo = (HashMap<String, Object>) t;
				// Server keys are mapped onto the cached profile's names: followingnum becomes
				// following, followernum becomes followers and videonum becomes videos. The
				// profile is then saved and bound again.
				profile.put("phone", userInfo.get("phone"));
				profile.put("following", userInfo.get("followingnum"));
				profile.put("followers", userInfo.get("followernum"));
				profile.put("videos", userInfo.get("videonum"));
				profile.put("avatar", userInfo.get("avatar"));
				UserManager.getInstance().saveProfile(profile);
				bindProfile();
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		if (view.equals(profileView.backButton)) {
			finish();
		} else if (view.equals(profileView.localVideosButton)) {
			LocalVideoHost localVideo = new LocalVideoHost();
			localVideo.setBackground(getBackground());
			localVideo.showForResult(activity, null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					// The result is compared as a string, so both a Boolean and a String "true"
					// trigger the rebuild. A new adapter replaces the old one before the refresh.
					if (data != null && "true".equals(String.valueOf(data.get("refresh")))) {
						bindProfile();
						setupAdapter();
						loadProfile();
						adapter.refresh();
					}
				}
			});
		}
	}
}
