/*
 * A player control overlay that moves the children of an inflated layout into itself and routes
 * clicks and seek-bar drags into messages for callbacks the host registers with the set...Callback
 * methods. It never drives playback itself. The host pushes state in through
 * setProgressAndDuration, showPauseIcon, selectFluency and similar calls, and is told of user
 * actions only through those messages. A handler message with what 1, re-armed on each handled
 * click and drag start, hides the title bar, control bar and quality list 3000 ms later. Once
 * lock() is called, only the close button still reaches its callback.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

/**
 * 视频播放器控制器。
 */
public class SrecVideoController extends RelativeLayout implements Callback, OnClickListener, OnSeekBarChangeListener {
	
	/**
	 * Posts what 1 back to this view's handleMessage to drive the 3000 ms auto-hide.
	 */
	private Handler handler;
	
	private View titleLayout;
	private ImageView closeButton;
	private TextView titleText;
	private TextView fluencyText;
	private TextView messageText;
	
	private LinearLayout fluencyList;
	private View fluentItem;
	private View sdItem;
	private View hdItem;
	private View originalItem;
	
	private View barLayout;
	private View playLayout;
	private ImageView playButton;
	private TextView timeText;
	private SeekBar seekBar;
	private TextView durationText;
	private ImageView fullScreenButton;
	
	private ProgressBar loadingBar;
	
	private int closeMessage;
	private Callback closeCallback;
	
	private int fluencyMessage;
	private Callback fluencyCallback;
	
	private int playMessage;
	private Callback playCallback;
	
	private int viewMessage;
	private int fullScreenMessage;
	private Callback fullScreenCallback;
	
	private int progressMessage;
	private Callback progressCallback;
	
	/**
	 * Index of the highlighted child of fluencyList, 0 to 3; it starts at 0, so the first item is
	 * marked during construction.
	 */
	private int fluencyIndex;
	/**
	 * Once true, onClick only serves the close button and drag results are not reported.
	 */
	private boolean locked;
	/**
	 * Kept in step with the full-screen icon; clicks toggle it and the close button clears it.
	 */
	private boolean fullScreen;
	
	/**
	 * 构造。
	 * 
	 * @param context 应用环境对象
	 */
	public SrecVideoController(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * 构造。
	 * 
	 * @param context 应用环境对象
	 * @param attrs 属性集对象
	 */
	public SrecVideoController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * 构造。
	 * 
	 * @param context 应用环境对象
	 * @param attrs 属性集对象
	 * @param defStyle 默认样式
	 */
	public SrecVideoController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Called by every constructor after super, so the children exist before any public setter can
	 * be used.
	 */
	private void initView(Context context) {
		handler = new Handler(this);
		this.setOnClickListener(this);
		
		RelativeLayout mainLayout = (RelativeLayout) RelativeLayout.inflate(context,
				ResHelper.getLayoutRes(context, "srec_videoplayer_controller"), null);
		
		// The count is read once, because each pass removes a child from mainLayout.
		int count = mainLayout.getChildCount();
		
		// 将布局中的子控件逐个移到本控件中
		for (int i = 0; i < count; i++) {
			// Index 0 is always taken, since removing it shifts the next child down; a child must
			// leave its old parent before addView accepts it.
			View view = mainLayout.getChildAt(0);
			mainLayout.removeViewAt(0);
			addView(view);
		}
		
		titleLayout = findViewById(ResHelper.getIdRes(context, "llTitle"));
		closeButton = (ImageView) findViewById(ResHelper.getIdRes(context, "ivClose"));
		closeButton.setOnClickListener(this);
		titleText = (TextView) findViewById(ResHelper.getIdRes(context, "tvTitle"));
		fluencyText = (TextView) findViewById(ResHelper.getIdRes(context, "tvFluency"));
		fluencyText.setOnClickListener(this);
		messageText = (TextView) findViewById(ResHelper.getIdRes(context, "tvMessage"));
		
		fluencyList = (LinearLayout) findViewById(ResHelper.getIdRes(context, "llFluencyList"));
		fluentItem = findViewById(ResHelper.getIdRes(context, "tvFluent"));
		fluentItem.setOnClickListener(this);
		sdItem = findViewById(ResHelper.getIdRes(context, "tvSD"));
		sdItem.setOnClickListener(this);
		hdItem = findViewById(ResHelper.getIdRes(context, "tvHD"));
		hdItem.setOnClickListener(this);
		originalItem = findViewById(ResHelper.getIdRes(context, "tvOriginal"));
		originalItem.setOnClickListener(this);
		
		// Highlights the item at the starting fluencyIndex, which is 0, so the list must have at
		// least one child.
		fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper.getBitmapRes(getContext(), "srec_sb_item_back_pre"));
		
		barLayout = findViewById(ResHelper.getIdRes(context, "llBar"));
		playLayout = findViewById(ResHelper.getIdRes(context, "llPlay"));
		playLayout.setOnClickListener(this);
		playButton = (ImageView) findViewById(ResHelper.getIdRes(context, "ivPlay"));
		timeText = (TextView) findViewById(ResHelper.getIdRes(context, "tvTime"));
		seekBar = (SeekBar) findViewById(ResHelper.getIdRes(context, "sbProgress"));
		seekBar.setOnSeekBarChangeListener(this);
		durationText = (TextView) findViewById(ResHelper.getIdRes(context, "tvDuration"));
		fullScreenButton = (ImageView) findViewById(ResHelper.getIdRes(context, "ivFullScr"));
		fullScreenButton.setOnClickListener(this);
		
		loadingBar = (ProgressBar) findViewById(ResHelper.getIdRes(context, "pb"));
		loadingBar.setVisibility(View.INVISIBLE);
		
		// Starts the first auto-hide countdown, so the bars vanish 3000 ms after construction
		// unless a click restarts it.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
	}
	
	/**
	 * 显示或隐藏全屏播放/退出全屏按钮。
	 * 
	 * @param visible 是否显示
	 */
	public void setFullScreenVisible(boolean visible) {
		fullScreenButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * 显示或隐藏清晰度按钮。
	 * 
	 * @param visible 是否显示
	 */
	public void setFluencyVisible(boolean visible) {
		ViewGroup.LayoutParams params = fluencyText.getLayoutParams();
		// The width is zeroed as well, because INVISIBLE on its own still keeps the view's space
		// in the bar.
		params.width = (visible ? LayoutParams.WRAP_CONTENT : 0);
		fluencyText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		findViewById(ResHelper.getIdRes(getContext(), "vSep3")).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * 设置是否处于全屏状态。
	 * 
	 * @param fullScreen 是否处于全屏状态
	 */
	public void setFullScreen(boolean fullScreen) {
		// Only the flag and icon change here; no callback is sent, unlike a click on the
		// full-screen button.
		this.fullScreen = fullScreen;
		String imageName = (fullScreen ? "srec_vp_bar_toview" : "srec_vp_bar_fullscr");
		fullScreenButton.setImageResource(ResHelper.getBitmapRes(getContext(), imageName));
	}
	
	/**
	 * 显示播放图标。
	 */
	public void showPlayIcon() {
		playButton.setImageResource(ResHelper.getBitmapRes(getContext(), "srec_vp_play"));
	}
	
	/**
	 * 显示暂停图标。
	 */
	public void showPauseIcon() {
		playButton.setImageResource(ResHelper.getBitmapRes(getContext(), "srec_vp_stop"));
	}
	
	/**
	 * 显示加载进度条。
	 */
	public void showLoading() {
		loadingBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏加载进度条。
	 */
	public void hideLoading() {
		loadingBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 设置标题。
	 * 
	 * @param title 标题
	 */
	public void setTitle(String title) {
		titleText.setText(title);
	}
	
	/**
	 * 同时设置进度与总时长。
	 * 
	 * @param progress 进度
	 * @param duration 总时长
	 */
	public void setProgressAndDuration(int progress, int duration) {
		// The seek bar takes the new maximum before the progress, so the progress is not cut to the
		// old one.
		seekBar.setMax(duration);
		setProgress(progress);
		durationText.setText(formatTime(duration));
	}
	
	/**
	 * 设置进度。
	 * 
	 * @param progress 进度
	 */
	public void setProgress(int progress) {
		timeText.setText(formatTime(progress));
		seekBar.setProgress(progress);
	}
	
	/**
	 * Turns milliseconds into minutes:seconds, dropping the leftover milliseconds; 65000 gives
	 * 1:05, and minutes are not wrapped into hours, so 3725000 gives 62:05.
	 */
	private String formatTime(int time) {
		time /= 1000;
		int minute = time / 60;
		int second = time % 60;
		return (second < 10 ? minute + ":0" + second : minute + ":" + second);
	}
	
	/**
	 * 设置关闭按钮的回调接口。
	 * 参数 <code>msg.what</code> 将等于 <code>what</code>。
	 * 
	 * @param what 消息
	 * @param callback 回调接口
	 */
	public void setCloseCallback(int what, Callback callback) {
		closeMessage = what;
		closeCallback = callback;
	}
	
	/**
	 * 设置清晰度菜单按钮的回调接口。
	 * 参数 <code>msg.what</code> 将等于 <code>what</code>。
	 * 
	 * @param what 消息
	 * @param callback 回调接口
	 */
	public void setFluencyCallback(int what, Callback callback) {
		fluencyMessage = what;
		fluencyCallback = callback;
	}
	
	/**
	 * 设置播放按钮（或暂停按钮）的回调接口。
	 * 参数 <code>msg.what</code> 将等于 <code>what</code>。
	 * 
	 * @param what 消息
	 * @param callback 回调接口
	 */
	public void setPlayCallback(int what, Callback callback) {
		playMessage = what;
		playCallback = callback;
	}
	
	/**
	 * 设置全屏播放按钮（或退出全屏按钮）回调接口。
	 * 参数 <code>msg.what</code> 将等于 <code>viewWhat</code> 或者
	 * <code>fullScrWhat</code>。<br/><br/>
	 * 
	 * <ul>
	 * 	<li>
	 * 	 切换为全屏播放时，该参数值等于 <code>viewWhat</code>。
	 * 	</li>
	 * 	<li>
	 * 	 退出全屏播放时，该参数值等于 <code>fullScrWhat</code>。
	 * 	</li>
	 * </ul>
	 * 
	 * @param viewWhat 切换为全屏播放时的消息
	 * @param fullScrWhat 退出全屏播放时的消息
	 * @param callback 回调接口
	 */
	public void setFullScreenCallback(int viewWhat, int fullScrWhat, Callback callback) {
		viewMessage = viewWhat;
		fullScreenMessage = fullScrWhat;
		fullScreenCallback = callback;
	}
	
	/**
	 * 设置视频进度被改变的回调接口。
	 * 参数 <code>msg.arg1</code> 即为新的进度。<code>msg.what</code> 将等于 <code>what</code>。
	 * 
	 * @param what 消息
	 * @param callback 回调接口
	 */
	public void setProgressCallback(int what, Callback callback) {
		progressMessage = what;
		progressCallback = callback;
	}

	/**
	 * Every branch except the locked one ends by restarting the 3000 ms hide timer.
	 */
	@Override
	public void onClick(View v) {
		// The locked path returns before the timer is restarted and sends the close message even
		// in full screen.
		if (locked) {
			if (v.equals(closeButton)) {
				if (closeCallback != null) {
					UIHandler.sendEmptyMessage(closeMessage, closeCallback);
				}
				fluencyList.setVisibility(View.INVISIBLE);
			}
			
			return;
		}
		
		// A tap on the overlay itself brings both bars back.
		if (this.equals(v)) {
			titleLayout.setVisibility(View.VISIBLE);
			barLayout.setVisibility(View.VISIBLE);
			fluencyList.setVisibility(View.INVISIBLE);
		} else if (v.equals(closeButton)) {
			// In full screen, close first leaves full screen instead of closing. Because
			// fullScreen was just cleared, the message sent is always fullScreenMessage.
			if (fullScreen) {
				fullScreen = false;
				fullScreenButton.setImageResource(ResHelper.getBitmapRes(getContext(), "srec_vp_bar_fullscr"));
				if (fullScreenCallback != null) {
					UIHandler.sendEmptyMessage((fullScreen ? viewMessage : fullScreenMessage), fullScreenCallback);
				}
				fluencyList.setVisibility(View.INVISIBLE);
			} else {
				if (closeCallback != null) {
					UIHandler.sendEmptyMessage(closeMessage, closeCallback);
				}
				fluencyList.setVisibility(View.INVISIBLE);
			}
		} else if (v.equals(fluencyText)) {
			if (fluencyList.getVisibility() == View.VISIBLE) {
				fluencyList.setVisibility(View.INVISIBLE);
			} else {
				fluencyList.setVisibility(View.VISIBLE);
			}
		} else if (v.equals(fluentItem)) {
			// Choosing the item that is already selected only hides the list and sends nothing.
			// The message carries just its what, so the receiver reads the new level through
			// getFluencyIndex.
			if (fluencyIndex != 0) {
				fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
						.getBitmapRes(getContext(), "srec_crop_sb_item_back_nor"));
				fluencyIndex = 0;
				fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
						.getBitmapRes(getContext(), "srec_sb_item_back_pre"));
				
				fluencyText.setText(ResHelper.getStringRes(getContext(), "srec_fluent"));
				if (fluencyCallback != null) {
					UIHandler.sendEmptyMessage(fluencyMessage, fluencyCallback);
				}
			}
			fluencyList.setVisibility(View.INVISIBLE);
		} else if (v.equals(sdItem)) {
			if (fluencyIndex != 1) {
				fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
						.getBitmapRes(getContext(), "srec_crop_sb_item_back_nor"));
				fluencyIndex = 1;
				fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
						.getBitmapRes(getContext(), "srec_sb_item_back_pre"));
				
				fluencyText.setText(ResHelper.getStringRes(getContext(), "srec_sd"));
				if (fluencyCallback != null) {
					UIHandler.sendEmptyMessage(fluencyMessage, fluencyCallback);
				}
			}
			fluencyList.setVisibility(View.INVISIBLE);
		} else if (v.equals(hdItem)) {
			if (fluencyIndex != 2) {
				fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
						.getBitmapRes(getContext(), "srec_crop_sb_item_back_nor"));
				fluencyIndex = 2;
				fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
						.getBitmapRes(getContext(), "srec_sb_item_back_pre"));
				
				fluencyText.setText(ResHelper.getStringRes(getContext(), "srec_hd"));
				if (fluencyCallback != null) {
					UIHandler.sendEmptyMessage(fluencyMessage, fluencyCallback);
				}
			}
			fluencyList.setVisibility(View.INVISIBLE);
		} else if (v.equals(originalItem)) {
			if (fluencyIndex != 3) {
				fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
						.getBitmapRes(getContext(), "srec_crop_sb_item_back_nor"));
				fluencyIndex = 3;
				fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
						.getBitmapRes(getContext(), "srec_sb_item_back_pre"));
				
				fluencyText.setText(ResHelper.getStringRes(getContext(), "srec_original_quality"));
				if (fluencyCallback != null) {
					UIHandler.sendEmptyMessage(fluencyMessage, fluencyCallback);
				}
			}
			fluencyList.setVisibility(View.INVISIBLE);
		} else if (v.equals(playLayout)) {
			if (playCallback != null) {
				UIHandler.sendEmptyMessage(playMessage, playCallback);
			}
			fluencyList.setVisibility(View.INVISIBLE);
		} else if (v.equals(fullScreenButton)) {
			// The flag flips first, so entering full screen sends viewMessage and leaving sends
			// fullScreenMessage.
			fullScreen = !fullScreen;
			String imageName = (fullScreen ? "srec_vp_bar_toview" : "srec_vp_bar_fullscr");
			fullScreenButton.setImageResource(ResHelper.getBitmapRes(getContext(), imageName));
			if (fullScreenCallback != null) {
				UIHandler.sendEmptyMessage((fullScreen ? viewMessage : fullScreenMessage), fullScreenCallback);
			}
			fluencyList.setVisibility(View.INVISIBLE);
		}
		
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only what 1 is handled. Returning false leaves the message unclaimed as far as
		// Handler.Callback goes.
		switch (msg.what) {
		case 1:
			titleLayout.setVisibility(View.INVISIBLE);
			barLayout.setVisibility(View.INVISIBLE);
			fluencyList.setVisibility(View.INVISIBLE);
			break;
		}
		return false;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Starting a drag restarts the hide timer and closes the quality menu.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
		fluencyList.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for host calls to setProgress as well as for drags, so the time label follows the
		// thumb while the host hears nothing until release.
		timeText.setText(formatTime(progress));
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The new position is reported only when the drag ends, with the progress in arg1, and
		// not while locked.
		if (progressCallback != null && !locked) {
			Message msg = new Message();
			msg.what = progressMessage;
			msg.arg1 = seekBar.getProgress();
			UIHandler.sendMessage(msg, progressCallback);
		}
	}
	
	/**
	 * 选择清晰度，可选值包括：
	 * <ul>
	 * 	<li>0：流畅</li>
	 * 	<li>1：标准</li>
	 * 	<li>2：高清</li>
	 * 	<li>3：原画</li>
	 * </ul>
	 * 
	 * @param index 等级索引
	 */
	public void selectFluency(int index) {
		// The index must be a valid child position of fluencyList, or getChildAt gives null.
		// Unlike a click, no fluency callback is sent, and any index other than 0, 1 or 2 gets the
		// original-quality label.
		fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
				.getBitmapRes(getContext(), "srec_crop_sb_item_back_nor"));
		fluencyIndex = index;
		fluencyList.getChildAt(fluencyIndex).setBackgroundResource(ResHelper
				.getBitmapRes(getContext(), "srec_sb_item_back_pre"));
		
		if (fluencyIndex == 0) {
			fluencyText.setText(ResHelper.getStringRes(getContext(), "srec_fluent"));
		} else if (fluencyIndex == 1) {
			fluencyText.setText(ResHelper.getStringRes(getContext(), "srec_sd"));
		} else if (fluencyIndex == 2) {
			fluencyText.setText(ResHelper.getStringRes(getContext(), "srec_hd"));
		} else {
			fluencyText.setText(ResHelper.getStringRes(getContext(), "srec_original_quality"));
		}
	}
	
	/**
	 * 隐藏某个清晰度等级。等级与索引关系参见 {@link #selectFluency(int)}。
	 * 
	 * @param index 等级索引
	 */
	public void hideFluencyItem(int index) {
		// GONE hides the item, but it stays in the list, so the other items keep their indexes.
		fluencyList.getChildAt(index).setVisibility(View.GONE);
	}
	
	/**
	 * 获取当前清晰度等级索引。索引值与清晰度等级关系参见 {@link #selectFluency(int)}。
	 * 
	 * @return 当前清晰度等级索引
	 */
	public int getFluencyIndex() {
		return fluencyIndex;
	}
	
	/**
	 * 显示提示信息。
	 * 
	 * @param resId 提示信息字符串资源 ID
	 */
	public void setMessage(int resId) {
		messageText.setText(resId);
		messageText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 锁屏。锁屏后，控制器除关闭按钮外无法点击。
	 */
	public void lock() {
		locked = true;
	}
	
	/**
	 * 模拟点击关闭按钮。
	 */
	public void performClose() {
		// Goes through onClick, so in full screen this leaves full screen rather than sending the
		// close message, unless the controller is locked.
		closeButton.performClick();
	}
	
}
