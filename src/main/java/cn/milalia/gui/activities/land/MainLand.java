/*
 * Runs the main menu: signs the user in if needed, then shows either the share flow or the main
 * screen with a video pager, sort options and a rotating banner gallery. initContent signs in with
 * the stored phone and password when the user id or phone is missing, and showMainView runs only
 * after that sign-in succeeds. Failure opens the sign-in page instead. showMainView builds the
 * view, wires every panel and label to onClick and starts the banner and video loads.
 * switchSortOrder rewrites the sort labels and reloads the adapter. The paused flag, set by the
 * lifecycle callbacks, stops banner impressions from being reported while the page is paused.
 */
package cn.milalia.gui.activities.land;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.BaseMainPage;
import cn.milalia.gui.activities.ConfigHost;
import cn.milalia.gui.activities.LocalVideoHost;
import cn.milalia.gui.activities.ShareHost;
import cn.milalia.gui.activities.ShareMenu;
import cn.milalia.gui.activities.SigninActivity;
import cn.milalia.gui.components.land.MainVideoAdapter;
import cn.milalia.gui.layouts.SrecGallery;
import cn.milalia.gui.layouts.land.SrecMainLand;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主页菜单
 */
public class MainLand extends BaseMainPage implements OnClickListener {
	/**
	 * Loading dialog shown during the automatic sign-in.
	 */
	private Dialog dialog;
	
	private SrecMainLand mainView;
	/**
	 * Video pager adapter; it holds the current sort order read and changed by switchSortOrder.
	 */
	private MainVideoAdapter adapter;
	
	/** 是否已经被暂停 */
	private boolean paused;
	
	/** 初始化页面 */
	@Override
	public void initContent() {
		UserManager manager = UserManager.getInstance();
		String userId = manager.getUserId();
		String phone = manager.getPhone();
		// Sign-in is needed when either the user id or the phone is empty; both must be present to
		// skip straight to the main view.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(phone)) {
			// 登录
			dialog = DensityUtils.createLoadingDialog(((ShareMenu) host).getContext());
			dialog.show();
			ResultCallback callback = new ResultCallback() {
				public void onSuccess(Object t) {
					showMainView();
				}
				
				// On failure the sign-in page is shown with the host as result receiver, so the
				// host decides what happens after a manual sign-in.
				public void onFailure(Throwable t) {
					SigninActivity signin = new SigninActivity();
					signin.setBackground(backgroundDrawable);
					signin.showForResult(((ShareMenu) host).getContext(), null, host);
				}
			};
			callback.attachDialog(dialog);
			MilaLiaApi.signIn(phone, manager.getPassword(), callback);
		} else {
			// 直接显示主页
			showMainView();
		}
	}
	
	@Override
	public void showMainView() {
		// Page type 1 skips the menu and goes straight to sharing; when the share page returns any
		// result, the whole menu host is finished.
		if (pageType == 1) {
			ShareHost share = new ShareHost();
			share.setBackground(backgroundDrawable);
			share.setShareContent(shareContent);
			share.showForResult(((ShareMenu) host).getContext(), null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					((ShareMenu) host).finish();
				}
			});
		} else {
			if (backgroundDrawable == null) {
				// Without a background image from the caller, the window uses a computed solid
				// color instead.
				int color = BitmapHelper.mixAlpha(0x7f000000, 0xffffff);
				getWindow().setBackgroundDrawable(new ColorDrawable(color));
			} else {
				getWindow().setBackgroundDrawable(backgroundDrawable);
			}
			
			mainView = new SrecMainLand(((ShareMenu) host).getContext());
			setPageView(mainView);
			
			mainView.myVideosPanel.setOnClickListener(this);
			mainView.localVideosPanel.setOnClickListener(this);
			mainView.settingsPanel.setOnClickListener(this);
			mainView.defaultLabel.setOnClickListener(this);
			mainView.hotLabel.setOnClickListener(this);
			mainView.orderByTimeLabel.setOnClickListener(this);
			mainView.orderByLikesLabel.setOnClickListener(this);
			mainView.sortOverlay.setOnClickListener(this);
			mainView.backLabel.setOnClickListener(this);
			
			adapter = new MainVideoAdapter(((ShareMenu) host).getContext());
			adapter.setActivity(host);
			mainView.viewPager.setAdapter(adapter);
			// Banners and videos load independently, each through its own callback or adapter.
			loadBanners();
			adapter.refresh();
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.equals(mainView.myVideosPanel)) {
			ProfileLand profile = new ProfileLand();
			profile.setBackground(((ShareMenu) host).getBackground());
			profile.show(((ShareMenu) host).getContext(), null);
		} else if (view.equals(mainView.localVideosPanel)) {
			LocalVideoHost localVideo = new LocalVideoHost();
			localVideo.setBackground(((ShareMenu) host).getBackground());
			localVideo.show(((ShareMenu) host).getContext(), null);
		} else if (view.equals(mainView.settingsPanel)) {
			ConfigHost config = new ConfigHost();
			config.setBackground(backgroundDrawable);
			config.showForResult(((ShareMenu) host).getContext(), null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					if (data == null) {
						return;
					}
					// String.valueOf lets a Boolean true and the string "true" both match.
					// ChangePasswordLand sets this same key after a password change.
					if ("true".equals(String.valueOf(data.get("signout")))) {
						SigninActivity signin = new SigninActivity();
						signin.setBackground(backgroundDrawable);
						signin.showForResult(((ShareMenu) host).getContext(), null, host);
					}
				}
			});
		} else if (view.equals(mainView.defaultLabel)) {
			// The default label opens the option list, and picking an option or tapping the
			// overlay closes it again.
			mainView.showSortOptions();
		} else if (view.equals(mainView.hotLabel)) {
			switchSortOrder(0);
		} else if (view.equals(mainView.orderByTimeLabel)) {
			switchSortOrder(1);
		} else if (view.equals(mainView.orderByLikesLabel)) {
			switchSortOrder(2);
		} else if (view.equals(mainView.sortOverlay)) {
			mainView.hideSortOptions();
		} else if (view.equals(mainView.backLabel)) {
			((ShareMenu) host).finish();
		}
	}
	
	/**
	 * mode 为被点击的排序选项位置（0~2）。
	 * 排序值：4 为默认，2 为热门，1 为按时间，3 为按点赞
	 */
	private void switchSortOrder(int mode) {
		// The top label always shows the active order, and the three option labels show the other
		// choices. Example: with order 4 and option 0 tapped, the order becomes 2, the top label
		// reads hot and option 0 reads default.
		mainView.hideSortOptions();
		switch (mode) {
			case 0: {
				if (adapter.getSortOrder() == 4) {
					adapter.setSortOrder(2);
					mainView.defaultLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(), "srec_hot"));
					mainView.hotLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_default"));
					mainView.orderByTimeLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_time"));
					mainView.orderByLikesLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_likes"));
				} else {
					adapter.setSortOrder(4);
					mainView.defaultLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(), "srec_default"));
					mainView.hotLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_hot"));
					mainView.orderByTimeLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_time"));
					mainView.orderByLikesLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_likes"));
				}
			} break;
			case 1: {
				// From default or hot, option 1 switches to time. From time or likes, it switches
				// to hot.
				if (adapter.getSortOrder() == 4 || adapter.getSortOrder() == 2) {
					adapter.setSortOrder(1);
					mainView.defaultLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(), "srec_order_by_time"));
					mainView.hotLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_default"));
					mainView.orderByTimeLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_hot"));
					mainView.orderByLikesLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_likes"));
				} else {
					adapter.setSortOrder(2);
					mainView.defaultLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(), "srec_hot"));
					mainView.hotLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_default"));
					mainView.orderByTimeLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_time"));
					mainView.orderByLikesLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_likes"));
				}
			} break;
			case 2: {
				// Option 2 switches likes off to time when likes is active; from any other order
				// it switches to likes, and the option labels then show default, hot and time.
				if (adapter.getSortOrder() == 3) {
					adapter.setSortOrder(1);
					mainView.defaultLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(), "srec_order_by_time"));
					mainView.hotLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_default"));
					mainView.orderByTimeLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_hot"));
					mainView.orderByLikesLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_likes"));
				} else {
					adapter.setSortOrder(3);
					mainView.defaultLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(), "srec_order_by_likes"));
					mainView.hotLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_default"));
					mainView.orderByTimeLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_hot"));
					mainView.orderByLikesLabel.setText(ResHelper.getStringRes(((ShareMenu) host).getContext(),
							"srec_order_by_time"));
				}
			} break;
		}
		
		// The adapter is refreshed after every change, even when the order is unchanged.
		adapter.refresh();
	}
	
	@Override
	public void onDetached() {
		
	}
	
	@Override
	public void onResumed() {
		// Lets the banner gallery report impressions again.
		paused = false;
	}
	
	@Override
	public void onPaused() {
		// Stops the banner gallery from reporting impressions while the page is not visible.
		paused = true;
	}
	
	/**
	 * 加载轮播
	 */
	private void loadBanners() {
		ResultCallback callback = new ResultCallback() {
			public void onSuccess(final Object t) {
				ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) t;
				// A null or empty list leaves the gallery without an adapter.
				if (result == null || result.size() <= 0) {
					return;
				}
				// A single banner is doubled, so the list holds the same map twice and getCount
				// returns 2.
				if (result.size() == 1) {
					result.addAll(result);
				}
				
				final ArrayList<HashMap<String, Object>> banners = result;
				// The gallery size is read when the response arrives, and every banner image gets
				// these same layout params.
				int width = mainView.gallery.getWidth();
				int height = mainView.gallery.getHeight();
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
				mainView.gallery.setFlipInterval(3000);
				mainView.gallery.setGalleryAdapter(new SrecGallery.GalleryAdapter(mainView.gallery) {
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Views are reused, and only a new view gets the crop-center scaling and
						// layout params; every view is rebound to its banner below.
						if (convertView == null) {
							AsyncImageView imageView = new AsyncImageView(((ShareMenu) host).getContext());
							imageView.setScaleToCropCenter(true);
							imageView.setLayoutParams(lp);
							convertView = imageView;
						}
						
						HashMap<String, Object> banner = getItemMap(position);
						AsyncImageView img = (AsyncImageView) convertView;
						// The banner map is stored as the tag so that the click and shown handlers
						// can read its url and bannerid.
						img.setTag(banner);
						img.execute((String) banner.get("img"), 0);
						return convertView;
					}
					
					public Object getItem(int position) {
						return getItemMap(position);
					}
					
					public long getItemId(int position) {
						return position;
					}
					
					public HashMap<String, Object> getItemMap(int position) {
						return banners.get(position);
					}
					
					@Override
					public int getCount() {
						return banners.size();
					}
					
					@Override
					public void onItemClick(View view) {
						// Any failure here, such as a missing url or no app able to open it, is
						// logged and the click report is skipped.
						try {
							HashMap<String, Object> map = (HashMap<String, Object>) view.getTag();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							String url = (String) map.get("url");
							intent.setData(Uri.parse(url));
							view.getContext().startActivity(intent);
							
							MilaLiaApi.reportSlideClicked((String) map.get("bannerid"), null);
						} catch (Throwable t) {
							Logger.getInstance().warn(t);
						}
					}
					
					@Override
					public void onItemShown(View view) {
						try {
							HashMap<String, Object> map = (HashMap<String, Object>) view.getTag();
							String bannerId = (String) map.get("bannerid");
							// Impressions are reported only while the page is resumed; errors from
							// a missing tag are logged.
							if (!paused) {
								MilaLiaApi.reportSlideShown(bannerId, null);
							}
						} catch (Throwable t) {
							Logger.getInstance().warn(t);
						}
					}
					
				});
			}
		};
		int orientation = ((ShareMenu) host).getOrientation();
		// Portrait requests slide type 1 and every other orientation requests type 2.
		int type = 2;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			type = 1;
		}
		MilaLiaApi.getSlides(type, callback);
	}
}
