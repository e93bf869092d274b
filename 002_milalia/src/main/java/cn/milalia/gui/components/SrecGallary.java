package cn.milalia.gui.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.BannerCallback;
import cn.milalia.biz.BannerService;
import cn.milalia.framework.utils.ErrorLog;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 封装自运营图片轮播控件
 */
public class SrecGallary extends ViewFlipper implements GestureDetector.OnGestureListener, Animation.AnimationListener {

    private Animation slideInRight, slideOutLeft, slidePrevIn, slidePrevOut, slideNextIn, slideNextOut;
    private GestureDetector gestureDetector;

    private ArrayList<HashMap<String, Object>> items;
    private boolean reportEnabled;

    public SrecGallary(Context context) {
        super(context);
        init(context);
    }

    public SrecGallary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Stays hidden until showBanners() runs, so a null or empty result leaves no visible
        // gallery.
        setVisibility(View.GONE);

        // 横向拖动手势检测
        gestureDetector = new GestureDetector(context, this);

        // 新图片从右侧进入，旧图片从左侧出去
        slideInRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideInRight.setDuration(500);
        slideOutLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideOutLeft.setDuration(500);

        // 上一页，新图片从左侧进入，旧图片从右侧出去
        slidePrevIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slidePrevIn.setDuration(500);
        slidePrevOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slidePrevOut.setDuration(500);
        // Only the swipe out-animations get this listener, so onAnimationEnd() runs after a swipe
        // and never after a timed flip.
        slidePrevOut.setAnimationListener(this);

        // 下一页，新图片从右侧进入，旧图片从左侧出去
        slideNextIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideNextIn.setDuration(500);
        slideNextOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideNextOut.setDuration(500);
        slideNextOut.setAnimationListener(this);

        // 加载运营信息
        loadBanners();
    }

    /**
     * 加载图片运营信息
     */
    private void loadBanners() {
        BannerCallback callback = new BannerCallback(getContext()) {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Object result) {
                ArrayList<HashMap<String, Object>> banners = (ArrayList<HashMap<String, Object>>) result;
                // A null or empty result adds no children and keeps the earlier items.
                if (banners != null && banners.size() > 0) {
                    items = banners;

                    // 只有一张图的情况，需要填充为两张图
                    if (items.size() == 1) {
                        // A single banner is appended to itself, giving two children that share
                        // one map, so flipping alternates between two views instead of returning
                        // to the only one.
                        items.addAll(items);
                    }

                    // 展示图片
                    showBanners();
                }
            }
        };

        // 识别当前屏幕展示的视频场景
        int scene = 2;
        // The context must be a MilaLiaUIShell, or this cast throws. Orientation 1 selects scene
        // 1, and any other value selects scene 2.
        if (((MilaLiaUIShell) getContext()).getScreenConfig().getOrientation() == 1) {
            scene = 1;
        }

        // 获取运营信息
        BannerService.getBanners(scene, callback);
    }

    /**
     * 展示图片
     */
    private void showBanners() {
        setVisibility(View.VISIBLE);

        // 开始自动轮播，每个图片驻留时间3秒
        setFlipInterval(3000);
        // Timed flips use this pair. A swipe swaps in its own pair until its out-animation ends.
        setInAnimation(slideInRight);
        setOutAnimation(slideOutLeft);

        // 计算图片长宽
        int width = 0, height = 0;
        final int BANNER_WIDTH = 640;
        final int BANNER_HEIGHT = 360;
        if (((MilaLiaUIShell) getContext()).getScreenConfig().getOrientation() == 1) {
            // Sizes come from getWidth() when the banners arrive. With orientation 1 the height
            // keeps 640:360, e.g. 720 px wide gives 720 * 360 / 640 = 405 px. Multiplying first
            // avoids integer truncation.
            width = getWidth();
            height = width * BANNER_HEIGHT / BANNER_WIDTH;
        } else {
            // Otherwise 10 dp comes off the width and the height is a third of it plus 5 dp, e.g.
            // 960 px gives 320 px plus 5 dp.
            width = getWidth() - ResourceUtil.dipToPx(getContext(), 10);
            height = 320 * width / 960 + ResourceUtil.dipToPx(getContext(), 5);
        }

        // 循环添加为子View
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        for (int i = 0, size = items.size(); i < size; i++) {
            AsyncImageView img = new AsyncImageView(getContext());
            img.setScaleType(ImageView.ScaleType.FIT_XY);

            // 记录运营图片信息
            HashMap<String, Object> banner = items.get(i);
            // onSingleTapUp() and reportCurrentBanner() read "url" and "bannerid" from this tag.
            img.setTag(banner);

            // 异步加载运营图片
            img.loadImage((String) banner.get("img"), 0);

            // 添加为子View
            addView(img, lp);
        }

        // 开始自动切换
        startFlipping();

        // 上报上屏信息
        reportCurrentBanner();
    }

    /**
     * 提供侧滑功能
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the later move and up events coming to this view, so the detector
        // sees the whole gesture.
        return true;
    }

    // @formatter:off
    public boolean onDown(MotionEvent e){ return false; }
    public void onShowPress(MotionEvent e) { }
    @SuppressWarnings("unchecked")
    public boolean onSingleTapUp(MotionEvent e) {
        // Any failure, such as a missing tag or no activity for the link, is logged and swallowed.
        // The click is reported only after the activity starts.
        try {
            // 打开当前图片链接
            View child = getCurrentView();
            HashMap<String, Object> banner = (HashMap<String, Object>) child.getTag();
            Intent webIntent = new Intent("android.intent.action.VIEW");
            webIntent.setData(Uri.parse((String) banner.get("url")));
            child.getContext().startActivity(webIntent);

            // 上报点击信息
            BannerService.reportBannerClick((String) banner.get("bannerid"), null);
        } catch (Throwable t) {
            ErrorLog.error(t);
        }
        return true;
    }
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
    public void onLongPress(MotionEvent e) { }
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only horizontal travel counts. More than 120 px right goes back, more than 120 px left
        // goes forward, and shorter flings are ignored.
        float diffX = e2.getX() - e1.getX();
        if (diffX > 120) {
            // 从左边滑动
            setInAnimation(slidePrevIn);
            setOutAnimation(slidePrevOut);
            showPrevious();
            // Timed flipping pauses here and resumes in onAnimationEnd() once the swipe
            // out-animation finishes.
            stopFlipping();
            return true;
        } else if (diffX < -120) {
            // 从右边滑动
            setInAnimation(slideNextIn);
            setOutAnimation(slideNextOut);
            showNext();
            stopFlipping();
            return true;
        }

        return false;
    }
    // @formatter:on

    /**
     * 切换动画结束之后
     */
    public void onAnimationEnd(Animation animation) {
        // 清除手动切换的动画类型
        setInAnimation(null);
        // With both animations cleared, restarting does not replay a slide on the view already
        // shown. The timed pair is set again for the next flip.
        setOutAnimation(null);
        // 重新开始自动切换
        startFlipping();

        // 恢复自动切换的动画类型
        setInAnimation(slideInRight);
        setOutAnimation(slideOutLeft);
    }
    public void onAnimationRepeat(Animation animation) { }
    public void onAnimationStart(Animation animation) { }

    /**
     * 切换到下一个
     */
    @Override
    public void showNext() {
        // The timed flip in ViewFlipper also calls showNext(), so both automatic and forward-swipe
        // changes are reported.
        super.showNext();

        // 上报上屏信息
        reportCurrentBanner();
    }

    /**
     * 上报上屏信息
     */
    @SuppressWarnings("unchecked")
    private void reportCurrentBanner() {
        // Reporting is off until enableReporting() is called. A banner shown while it is off is
        // not reported later.
        if (reportEnabled) {
            try {
                View child = getCurrentView();
                HashMap<String, Object> banner = (HashMap<String, Object>) child.getTag();
                BannerService.reportBannerShow((String) banner.get("bannerid"), null);
            } catch (Throwable t) {
                ErrorLog.error(t);
            }
        }
    }

    /**
     * 进行上屏数据上报
     */
    public void enableReporting() {
        reportEnabled = true;
    }

    /**
     * 禁止上屏数据上报
     */
    public void disableReporting() {
        reportEnabled = false;
    }
}
