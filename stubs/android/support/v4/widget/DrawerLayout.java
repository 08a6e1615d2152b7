/*
 * Stand-in for the support library's drawer container, under the ProGuard-renamed member names
 * that AcMain calls: a(f) sets the listener, h(View) opens a drawer, i(View) closes it and j(View)
 * tells whether it is open. The first child is the content; a child with a layout_gravity is a
 * drawer, hidden over the content until it is opened.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    /** Drawer events: a(View, float) slide, a(View) opened, b(View) closed, a(int) state. */
    public interface f {
        void a(View drawerView, float slideOffset);

        void a(View drawerView);

        void b(View drawerView);

        void a(int newState);
    }

    private f listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity != LayoutParams.UNSPECIFIED_GRAVITY) {
                child.setVisibility(View.GONE);
            }
        }
    }

    public void a(f listener) {
        this.listener = listener;
    }

    public void h(View drawerView) {
        drawerView.setVisibility(View.VISIBLE);
        drawerView.bringToFront();
        if (listener != null) {
            listener.a(drawerView);
        }
    }

    public void i(View drawerView) {
        drawerView.setVisibility(View.GONE);
        if (listener != null) {
            listener.b(drawerView);
        }
    }

    public boolean j(View drawerView) {
        return drawerView.getVisibility() == View.VISIBLE;
    }
}
