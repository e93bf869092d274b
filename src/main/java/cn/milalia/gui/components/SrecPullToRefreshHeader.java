/*
 * Builds the pull-to-refresh header in code: a 67dp centred row holds the arrow and a hidden
 * spinner in one 40dp slot, beside a title line and a last-update line, followed by a 1dp grey
 * divider. The owning list drives it through updatePullProgress while the user pulls,
 * showRefreshing once loading starts, and showPulling after it ends. lastUpdateTime is shared
 * across these steps; it starts at construction time and is refreshed by showPulling.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.milalia.biz.BannerService;
import cn.milalia.framework.utils.ResourceUtil;

public class SrecPullToRefreshHeader extends LinearLayout {

    private TextView titleText;
    private TextView timeText;
    private ProgressBar progressBar;
    private ImageView arrowImage;
    /**
     * Millisecond timestamp that BannerService formats into the second text line.
     */
    private long lastUpdateTime;

    public SrecPullToRefreshHeader(Context context) {
        super(context);
        init(context);
    }

    public SrecPullToRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SrecPullToRefreshHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 记录当前时间，用于展示
        lastUpdateTime = System.currentTimeMillis();

        // 垂直布局，确定整体背景
        setOrientation(VERTICAL);
        // The background drawable and the texts below are looked up by resource name through
        // ResourceUtil.
        setBackgroundResource(ResourceUtil.getBitmapRes(getContext(), "srec_prt_header_back"));

        // 水平布局
        LinearLayout layout = new LinearLayout(context);
        // The row only wraps its content in width, so centring it horizontally keeps arrow and
        // text grouped in the middle of the header.
        LinearLayout.LayoutParams headerLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ResourceUtil.dipToPx(context, 67));
        headerLP.gravity = Gravity.CENTER_HORIZONTAL;
        addView(layout, headerLP);

        // 底边框用作分隔
        View border = new View(context);
        border.setBackgroundColor(0xffeeeeee);
        addView(border, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ResourceUtil.dipToPx(context, 1)));

        // 旋转箭头
        arrowImage = new ImageView(context);
        arrowImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowImage.setImageResource(ResourceUtil.getBitmapRes(context, "srec_pull_to_refresh"));
        int arrowSize = ResourceUtil.dipToPx(context, 40);
        LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        ivlp.gravity = Gravity.CENTER_VERTICAL;
        int iconMargin = ResourceUtil.dipToPx(context, 10);
        ivlp.leftMargin = iconMargin;
        ivlp.rightMargin = iconMargin;
        layout.addView(arrowImage, ivlp);

        // 加载进度条
        progressBar = new ProgressBar(context);
        // Same size and margins as the arrow, so swapping the two visibilities keeps the text from
        // shifting.
        progressBar.setVisibility(GONE);
        LinearLayout.LayoutParams pblp = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        pblp.gravity = Gravity.CENTER_VERTICAL;
        pblp.leftMargin = iconMargin;
        pblp.rightMargin = iconMargin;
        layout.addView(progressBar, pblp);

        // 整体概述
        LinearLayout summary = new LinearLayout(context);
        summary.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sumlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sumlp.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(summary, sumlp);

        // 第一行标准文字
        titleText = new TextView(context);
        titleText.setSingleLine();
        titleText.setTextColor(0xffbac0c3);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleText.setText(ResourceUtil.getStringRes(getContext(), "srec_pull_to_refresh"));
        LinearLayout.LayoutParams twlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        twlp.gravity = Gravity.CENTER_HORIZONTAL;
        summary.addView(titleText, twlp);

        // 第二行辅助文字
        timeText = new TextView(context);
        timeText.setSingleLine();
        timeText.setTextColor(0xffbac0c3);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        timeText.setText(BannerService.formatTime(lastUpdateTime));
        LinearLayout.LayoutParams ttlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ttlp.gravity = Gravity.CENTER_HORIZONTAL;
        summary.addView(timeText, ttlp);
    }

    /**
     * 更新下拉中的进度，在此进行动画效果的展示
     * @param progress 进度条幅度，0表示刚开始下拉，超过100表示可松开刷新
     */
    public void updatePullProgress(int progress) {
        // Three bands of progress. Up to 50 the arrow stays upright. From 51 to 100 it turns
        // linearly with integer arithmetic, e.g. 75 gives 360 * 25 / 100 = 90 degrees and 100
        // gives 180. Above 100 it stays at 180 and the title switches to the release prompt.
        // Negative values fall in the first band. Every band rewrites the time line, which is how
        // a timestamp saved by showPulling reaches the screen.
        if (progress <= 50) {
            arrowImage.setRotation(0);
            titleText.setText(ResourceUtil.getStringRes(getContext(), "srec_pull_to_refresh"));
            timeText.setText(BannerService.formatTime(lastUpdateTime));
        } else if (progress <= 100) {
            arrowImage.setRotation(360 * (progress - 50) / 100);
            titleText.setText(ResourceUtil.getStringRes(getContext(), "srec_pull_to_refresh"));
            timeText.setText(BannerService.formatTime(lastUpdateTime));
        } else {
            arrowImage.setRotation(180);
            titleText.setText(ResourceUtil.getStringRes(getContext(), "srec_release_to_refresh"));
            timeText.setText(BannerService.formatTime(lastUpdateTime));
        }
    }

    /**
     * 显示刷新动画
     */
    public void showRefreshing() {
        arrowImage.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        // Only the title changes here; the time line keeps whatever the last pull progress wrote.
        titleText.setText(ResourceUtil.getStringRes(getContext(), "srec_refreshing"));
    }

    /**
     * 恢复下拉状态，并记录刷新时间
     */
    public void showPulling() {
        arrowImage.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        // The new time is not drawn yet; it appears on the next updatePullProgress call.
        lastUpdateTime = System.currentTimeMillis();
    }
}
