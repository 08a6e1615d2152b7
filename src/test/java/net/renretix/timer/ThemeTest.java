/*
 * Checks that the clock outline is drawn on its lower arc, and that a theme picked in
 * TimerSetTheme reaches the main clock, the settings circle and the timer notification. The pixel
 * checks draw a view into an ARGB bitmap and compare red, green and blue within 4, which allows
 * for blending at edges. The notification check compares the exact background colour of the
 * inflated layout.
 */
package net.renretix.timer;

import static net.renretix.timer.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import net.renretix.timer.widget.ClockMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes views draw real pixels, which pixel() depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The colour the view draws at (x, y). */
    private static int pixel(View view, int x, int y) {
        // The bitmap takes the view's laid-out size, so the view must be laid out first; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /**
     * Alpha is ignored; only the three colour channels are compared, each within 4.
     */
    private static void assertNear(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 4);
        assertEquals(Color.green(expected), Color.green(actual), 4);
        assertEquals(Color.blue(expected), Color.blue(actual), 4);
    }

    @Test
    public void clockOutlineFollowsTheLowerArcOfAWideClock() {
        ClockMask mask = new ClockMask(app);
        mask.setColors(Color.BLACK, Color.BLACK);
        // The mask is not attached to a window, so it is given a wide 1080 by 1000 size by hand.
        mask.layout(0, 0, 1080, 1000);
        // The lower arc is a quarter ellipse round the clock centre (490, 1000), 475 wide and 350
        // high: at 225 degrees it passes (154, 752).
        assertTrue(Color.red(pixel(mask, 154, 752)) > 60);
    }

    @Test
    public void pickedThemeColoursTheClockTheSettingsCircleAndTheNotification() throws Exception {
        TimerSetTheme picker = Robolectric.buildActivity(TimerSetTheme.class).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.ac_timer_settheme_gv);
        // Clicks the second theme (position 1); the picker is expected to store it and finish at
        // once.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        String theme = app.getResources().getStringArray(R.array.timer_themes)[1];
        // Each theme entry is a comma-separated list of colours; its first colour is the top
        // colour that every checked surface should show.
        int top = Color.parseColor(theme.split(",")[0]);

        AcMain main = Robolectric.buildActivity(AcMain.class).setup().get();
        settle();
        // The clock mask's top-left pixel should be the theme's top colour.
        assertNear(top, pixel(main.findViewById(R.id.timer_main_clockmask), 0, 0));

        TimerSetting settings = Robolectric.buildActivity(TimerSetting.class).setup().get();
        View circle = settings.findViewById(R.id.timer_setting_shadebg);
        // Samples the middle column one pixel below the top edge, where the circle begins.
        assertNear(top, pixel(circle, circle.getWidth() / 2, 1));

        // Starts the service with the intent AcMain sends for a 60-second countdown, so that it
        // posts its notification; settle() lets that work finish.
        ServiceController<ServiceTimer> service = Robolectric.buildService(ServiceTimer.class, TestSupport.timing(60));
        service.create().startCommand(0, 1);
        settle();
        // The notification's RemoteViews are inflated into a throwaway parent so that the root's
        // background colour can be read.
        View shown = TestSupport.timerNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals(top, ((ColorDrawable) shown.findViewById(R.id.timer_notification_root).getBackground()).getColor());
        service.destroy();
    }
}
