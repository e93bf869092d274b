package cn.milalia;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.milalia.biz.UserProfileUpdater;
import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.BizManager;
import cn.milalia.core.biz.BizService;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.gui.GuiUtils;
import cn.milalia.gui.activities.TrimEditPage;
import cn.milalia.recorder.media.User;

import com.mob.MobSDK;

import java.util.LinkedHashMap;

/**
 * Editor and preview pages are launched here; custom platforms are kept in a LinkedHashMap so
 * lookups return them in the order they were added.
 */
public class MilaLia extends MilaLiaBase {
	/**
	 * Each MilaLia instance keeps its own platforms.
	 */
	private LinkedHashMap<String, CustomPlatform> customPlatforms = new LinkedHashMap<String, CustomPlatform>();
	
	private MilaLia() {}
	
	/**
	 * A new UserProfileUpdater for every call.
	 */
	public BizService createBiz() {
		return new UserProfileUpdater();
	}
	
	@Override
	protected void showEditorWithDuration(long milliSeconds, final Bitmap logo, final Runnable afterTrim) {
		// The current orientation is set statically on TrimEditPage before the page is built, so
		// each show uses the orientation at the moment of the call.
		TrimEditPage.setOrientation(MobSDK
				.getContext().getResources().getConfiguration().orientation);
		TrimEditPage page = new TrimEditPage();
		// The logo goes through GuiUtils.prepareLogo before the page gets it.
		page.setLogo(GuiUtils.prepareLogo(logo));
		page.show(milliSeconds, MobSDK.getContext(), afterTrim);
	}

	@Override
	protected void showEditor(final Bitmap logo, final Runnable afterTrim) {
		TrimEditPage.setOrientation(MobSDK
				.getContext().getResources().getConfiguration().orientation);
		TrimEditPage page = new TrimEditPage();
		page.setLogo(GuiUtils.prepareLogo(logo));
		page.show(MobSDK.getContext(), afterTrim);
	}

	@Override
	protected void showPreview(Bitmap logo, Runnable afterClose) {
		TrimEditPage.setOrientation(MobSDK
				.getContext().getResources().getConfiguration().orientation);
		TrimEditPage page = new TrimEditPage();
		page.setLogo(GuiUtils.prepareLogo(logo));
		// Preview uses the same page class as the editor, opened with showPreview.
		page.showPreview(MobSDK.getContext(), afterClose);
	}
	/**
	 * Names are joined with "=" between them, for example ("a", "b") gives "a=b". A null or empty
	 * argument stores an empty string.
	 */
	public static void setWontBeBindPlatforms(String... platform){		
		// Three names ("a", "b", "c") give "a=b=c". A null element is appended as the text "null".
		StringBuffer sb = new StringBuffer();
		if (null != platform && platform.length > 0) {
			int count = platform.length;
			for (int i = 0; i < count; i++) {
				sb.append(platform[i]);
				if (i != count - 1) {
					sb.append("=");
				}
			}
		}
		BizManager.getInstance().setWontBeBindPlatforms(sb.toString()); 
	}
	/**
	 * The flag is passed on as the string "show" or "hide", not as a boolean.
	 */
	public static void setShowBindPhone(boolean show){
		if (show) {
			BizManager.getInstance().setShowBindPhone("show");
		}else{
			BizManager.getInstance().setShowBindPhone("hide");
		}
	}
	public static void updateUserByApp(User user){		
		// A uid of "0" ends the call with no update. A null user or uid throws.
		if (user.getUid().equals("0")) {
			return;
		}
		// Only reached for a uid other than "0", so that uid is never stored.
		BizManager.getInstance().setUserId(user.getUid());
		String recName = BizManager.getInstance().getNickName();
		// The nickname is sent only when it is non-empty and differs from the stored one. A null
		// stored nickname throws here.
		if(!TextUtils.isEmpty(user.getNickName()) && !recName.equals(user.getNickName()))
			UserProfileUpdater.updateNickName(user.getNickName(), null);
		
		if(!TextUtils.isEmpty(user.getAvatarPath()) && null != user.getAvatarPath()){
			String path = user.getAvatarPath();
			// A path that starts with "http" in any letter case is sent as a URL; any other path
			// is uploaded as a local file.
			if (path.toLowerCase().startsWith("http")) {
				UserProfileUpdater.updateAvatarUrl(path, null);
			}else{
				// The upload's result is not used; a failure is only logged by SrecBizCallback.
				UserProfileUpdater.uploadAvatar(path, new SrecBizCallback<Void>() {
					
					@Override
					public void onResult(Void result) {
						
					}
				});
			}				
		}		
	}

	@Override
	protected void addCustomPlatform(String platform, CustomPlatform custom) {
		// Adding a platform name that already exists replaces its entry but keeps its first
		// position.
		customPlatforms.put(platform, custom);
	}
	
	protected LinkedHashMap<String, CustomPlatform> getCustomPlatforms() {
		// The live map, so changes by a caller change this instance's platforms.
		return customPlatforms;
	}

}
