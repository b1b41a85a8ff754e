/*
 * Inflates a navigation-bar layout into this LinearLayout, keeps its title view for setTitle, and
 * relabels the bar's button with a close string whose clicks are forwarded to an optional
 * BackClickListener. All view ids and strings are looked up by name through ResourceUtils, so
 * ResourceUtils must be initialised before this view is built.
 */
package cn.m4399.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.common.utils.ResourceUtils;

/**
 * 自定义导航栏的View
 */
public class NavigationBarView extends LinearLayout {

    /**
     * Read at click time rather than captured at construction, so setListener may be called at any
     * point; while it is null, clicks do nothing.
     */
    private BackClickListener listener = null;

    private TextView titleView = null;

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Passing this as the root attaches the inflated layout to this view, so the lookups below
        // search inside it.
        View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399loginsdk_view_navigation_bar"), this);

        titleView = view.findViewById(ResourceUtils.getViewId("navigation_title"));

        Button backButton = view.findViewById(ResourceUtils.getViewId("navigation_btn"));
        backButton.setText(ResourceUtils.getStringByKey("m4399loginsdk_close"));
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBackClick();
                }
            }
        });

    }

    public void setListener(BackClickListener listener) {
        this.listener = listener;
    }

    public interface BackClickListener {
        void onBackClick();
    }
}
