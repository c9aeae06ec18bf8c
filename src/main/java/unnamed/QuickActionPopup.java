/*
 * Wraps one PopupWindow sized to its content. The constructor sets the window up, setContentView
 * must be called before showLikePopDownMenu, and dismiss closes the window.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A small menu that drops down from the view that opened it, and closes on a tap outside.
 */
public class QuickActionPopup {
    @Nullable
    private final View anchor;
    private final PopupWindow window;

    public QuickActionPopup(@Nullable View anchor) {
        this.anchor = anchor;
        window = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, with a background drawable set, is what lets the
        // window receive a touch outside it and close; the white fill also shows behind the
        // content.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setContentView(View content) {
        window.setContentView(content);
    }

    /**
     * Below the anchor; without one (a menu item with no view of its own), at the top right of
     * the content view's activity.
     */
    public void showLikePopDownMenu() {
        if (anchor != null) {
            window.showAsDropDown(anchor);
        } else if (window.getContentView().getContext() instanceof Activity) {
            View root = ((Activity) window.getContentView().getContext()).getWindow().getDecorView();
            // TOP | END with zero offsets puts the menu in the top right corner in left-to-right
            // layouts and in the top left in right-to-left ones.
            window.showAtLocation(root, Gravity.TOP | Gravity.END, 0, 0);
        }
    }

    public void dismiss() {
        window.dismiss();
    }
}
