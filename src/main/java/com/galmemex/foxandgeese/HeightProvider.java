package com.galmemex.foxandgeese;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Reports the soft keyboard height: an invisible, full-height popup window resizes with the
 * keyboard, and each layout of it measures how far the visible frame's bottom moved up.
 */
public class HeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final Activity activity;
    private final PopupWindow popupWindow;
    private final View measureView;
    private HeightListener listener;
    /**
     * Largest visible-frame bottom seen so far; starting at 0 means the first layout sets it.
     */
    private int maxBottom = 0;

    public HeightProvider(Activity activity) {
        this.activity = activity;
        measureView = new View(activity);
        popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(measureView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Zero width keeps the popup from covering anything, while the full height lets its
        // visible frame span the window.
        popupWindow.setWidth(0);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Resize mode makes the keyboard shrink this popup's frame, which onGlobalLayout then
        // measures.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        measureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Shows the popup once the activity's window is attached (a view's post runs after attach).
     */
    public HeightProvider init() {
        final View parent = activity.getWindow().getDecorView();
        parent.post(new Runnable() {
            @Override
            public void run() {
                // Showing without a window token would fail, and the isShowing check keeps a
                // second init() from showing the popup twice.
                if (!popupWindow.isShowing() && parent.getWindowToken() != null) {
                    popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
        return this;
    }

    public HeightProvider setHeightListener(HeightListener l) {
        listener = l;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        measureView.getWindowVisibleDisplayFrame(rect);
        // The largest bottom seen is the frame without a keyboard.
        if (rect.bottom > maxBottom) {
            maxBottom = rect.bottom;
        }
        if (listener != null) {
            // E.g. a bottom of 2000 without the keyboard and 1200 with it reports 800; 0 means no
            // keyboard.
            listener.onHeightChanged(maxBottom - rect.bottom);
        }
    }
}
