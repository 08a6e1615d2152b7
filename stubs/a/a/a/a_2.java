/*
 * Stand-in for a status-bar tint helper, kept under its ProGuard-renamed name. Only
 * WakeUpScheduler.setStatusBarTint uses it, on API 19-20: the status bar is made translucent and
 * a view of the bar's height, in the tint colour, is laid over the top of the window.
 */
package a.a.a;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class a_2 {
    private final View tintView;

    public a_2(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int heightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = heightId > 0 ? activity.getResources().getDimensionPixelSize(heightId) : 0;
        tintView = new View(activity);
        tintView.setVisibility(View.GONE);
        ((ViewGroup) window.getDecorView()).addView(tintView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
    }

    /** Shows or hides the tint. */
    public void a(boolean enabled) {
        tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** Sets the tint colour. */
    public void a(int color) {
        tintView.setBackgroundColor(color);
    }
}
