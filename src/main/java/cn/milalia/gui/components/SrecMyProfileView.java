/*
 * Pull-to-refresh view for the profile page: each constructor runs init, which binds a new
 * MyProfileAdapter to this view and installs it as the refresh adapter, and refresh() hands off to
 * that same adapter.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.util.AttributeSet;

public class SrecMyProfileView extends PullToRefreshView {

    private MyProfileAdapter helper;

    public SrecMyProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SrecMyProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 跳过预览模式
        if (isInEditMode()) {
            // In layout-editor previews no adapter is created.
            return;
        }

        // 个人主页适配器
        helper = new MyProfileAdapter(this);

        // 设置下拉刷新适配器
        setAdapter(helper);
    }


    /**
     * 主动刷新
     */
    public void refresh() {
        helper.refresh();
    }
}
