/*
 * Runs a banner carousel on ViewFlipper: setGalleryAdapter adds one child per adapter position,
 * makes the gallery visible and starts automatic flipping with a right-to-left slide. A horizontal
 * fling of more than 120 px switches pages by hand with its own slide pair and stops flipping; the
 * end of that manual out-animation restarts flipping and restores the automatic pair. Taps go to
 * the adapter's onItemClick with the current child, and every showNext, automatic or manual,
 * reports the newly current child through onItemShown.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * 封装自运营图片轮播控件: the page feeds the banners in through a GalleryAdapter, which makes
 * their views and handles their clicks and shown reports.
 */
public class SrecGallery extends ViewFlipper implements GestureDetector.OnGestureListener, Animation.AnimationListener {

    /** The banners of a gallery: their views, and what a click on one or one coming into view does. */
    public abstract static class GalleryAdapter {
        /**
         * Set at construction so subclasses can reach the gallery they fill.
         */
        protected final SrecGallery gallery;

        public GalleryAdapter(SrecGallery gallery) {
            this.gallery = gallery;
        }

        public abstract View getView(int position, View convertView, ViewGroup parent);

        public abstract int getCount();

        public abstract void onItemClick(View view);

        public abstract void onItemShown(View view);
    }

    /**
     * Every animation lasts 500 ms and moves along x only; an offset of 1.0 relative to self is
     * one full view width, so a page slides entirely in or out.
     */
    private Animation slideInRight, slideOutLeft, slidePrevIn, slidePrevOut, slideNextIn, slideNextOut;
    private GestureDetector gestureDetector;

    private GalleryAdapter adapter;

    public SrecGallery(Context context) {
        super(context);
        init(context);
    }

    public SrecGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Stays hidden until showBanners() runs, so a page that has no banners shows no gallery.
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
        // Only the manual out-animations carry this listener, so onAnimationEnd runs after swipes
        // and never after automatic flips.
        slidePrevOut.setAnimationListener(this);

        // 下一页，新图片从右侧进入，旧图片从左侧出去
        slideNextIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideNextIn.setDuration(500);
        slideNextOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideNextOut.setDuration(500);
        slideNextOut.setAnimationListener(this);
    }

    /** Shows the adapter's banners and starts flipping. */
    public void setGalleryAdapter(GalleryAdapter adapter) {
        this.adapter = adapter;
        showBanners();
    }

    /**
     * 展示图片
     */
    private void showBanners() {
        setVisibility(View.VISIBLE);

        setInAnimation(slideInRight);
        setOutAnimation(slideOutLeft);

        // 循环添加为子View; each view comes with its own layout params
        for (int i = 0, size = adapter.getCount(); i < size; i++) {
            // getView is called once per position with a null convertView, so the adapter builds
            // every banner view up front.
            addView(adapter.getView(i, null, this));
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
        // Always consuming the event keeps the rest of the gesture coming to this view; the
        // detector then calls back into onSingleTapUp or onFling.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    // @formatter:off
    public boolean onDown(MotionEvent e){ return false; }
    public void onShowPress(MotionEvent e) { }
    public boolean onSingleTapUp(MotionEvent e) {
        // 打开当前图片链接
        if (adapter != null && getCurrentView() != null) {
            adapter.onItemClick(getCurrentView());
        }
        return true;
    }
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
    public void onLongPress(MotionEvent e) { }
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only horizontal travel between the fling's down and up points counts: 200 px to the
        // right shows the previous page, 150 px to the left shows the next, and 80 px either way
        // is ignored and returns false.
        float diffX = e2.getX() - e1.getX();
        if (diffX > 120) {
            // 从左边滑动
            setInAnimation(slidePrevIn);
            setOutAnimation(slidePrevOut);
            showPrevious();
            // Flipping stays off until the manual out-animation ends and onAnimationEnd restarts
            // it.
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
        // ViewFlipper's automatic flipping also goes through showNext, so both timed and swiped
        // forward moves are reported; showPrevious is not overridden and reports nothing.
        super.showNext();

        // 上报上屏信息
        reportCurrentBanner();
    }

    /**
     * 上报上屏信息
     */
    private void reportCurrentBanner() {
        // getCurrentView is null while the gallery has no children, for example when the adapter
        // count was 0.
        if (adapter != null && getCurrentView() != null) {
            adapter.onItemShown(getCurrentView());
        }
    }
}
