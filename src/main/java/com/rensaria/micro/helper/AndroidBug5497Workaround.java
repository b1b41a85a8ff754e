/*
 * Keeps the activity's content view exactly as tall as the window's visible area, so a soft
 * keyboard in a full-screen window shrinks the page. assistActivity attaches a global-layout
 * listener to the first child of the content frame. On each layout pass the listener measures the
 * visible frame and, only when its height has changed, writes that height into the child's layout
 * params and requests a new layout.
 */
package com.rensaria.micro.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏窗口中软键盘弹出时不会调整页面大小：让内容视图的高度始终等于可见区域的高度。
 */
public class AndroidBug5497Workaround {
    private final View childOfContent;
    private final ViewGroup.LayoutParams layoutParams;
    /**
     * Starts at 0, so the first layout pass applies any non-zero visible height.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The content view must already be set; getChildAt returns null when there is no child,
        // and the next line would then fail.
        childOfContent = content.getChildAt(0);
        layoutParams = childOfContent.getLayoutParams();
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChildOfContent();
            }
        });
    }

    private void resizeChildOfContent() {
        Rect visible = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom - visible.top;
        // Without this check, each requestLayout would trigger another global layout and a further
        // resize, over and over.
        if (usableHeightNow != usableHeightPrevious) {
            layoutParams.height = usableHeightNow;
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
