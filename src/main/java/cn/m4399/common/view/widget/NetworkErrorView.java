/*
 * Inflates an error panel into this LinearLayout and offers three show methods, each of which
 * makes the panel visible and sets its image, message and retry-button visibility for one kind of
 * error. The three child views are found once in initView, and every show method depends on them,
 * so the layout must contain all three ids. None of the methods hides the panel again; callers do
 * that through setVisibility.
 */
package cn.m4399.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.common.utils.ResourceUtils;

/**
 * 网络错误的提示视图
 */
public class NetworkErrorView extends LinearLayout {

    private Button checkButton;

    private ImageView bkImage;

    private TextView infoText;

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399loginsdk_view_network_error"), this);

        bkImage = view.findViewById(ResourceUtils.getViewId("check_network_bkimg"));
        infoText = view.findViewById(ResourceUtils.getViewId("check_network_info"));
        checkButton = view.findViewById(ResourceUtils.getViewId("check_network_btn"));
    }

    public void showProxyError() {
        setVisibility(VISIBLE);
        bkImage.setBackgroundResource(ResourceUtils
                .getDrawableId("m4399loginsdk_png_request_server_error"));
        // A proxy error shows the server-error image and offers the retry button.
        checkButton.setVisibility(VISIBLE);
        infoText.setText(ResourceUtils.getStringByKey("m4399loginsdk_network_view_proxy_exception"));
    }

    public void showTimeout() {
        setVisibility(VISIBLE);
        bkImage.setBackgroundResource(ResourceUtils
                .getDrawableId("m4399loginsdk_png_request_server_error"));
        // A timeout reuses the server-error image but hides the button, so this state offers no
        // retry.
        checkButton.setVisibility(GONE);
        infoText.setText(ResourceUtils.getStringByKey("m4399loginsdk_network_view_timeout"));
    }

    /**
     * 显示没有网络视图
     */
    public void showNoNetwork() {
        setVisibility(VISIBLE);
        bkImage.setBackgroundResource(ResourceUtils.getDrawableId("m4399loginsdk_png_no_network"));
        checkButton.setVisibility(VISIBLE);
        infoText.setText(ResourceUtils.getStringByKey("m4399loginsdk_login_no_network"));
    }

    /**
     * 设置检查按钮的监听
     */
    public void setCheckBtnListener(View.OnClickListener listener) {
        // Replaces any earlier listener. The button keeps it while hidden, so it takes effect once
        // a later show method reveals the button.
        checkButton.setOnClickListener(listener);
    }
}
