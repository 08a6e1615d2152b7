package net.renretix.timer;

import static net.renretix.timer.TestSupport.advance;
import static net.renretix.timer.TestSupport.settle;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcMainTest {

    private AcMain start() throws InterruptedException {
        AcMain activity = Robolectric.buildActivity(AcMain.class).setup().get();
        settle();
        advance(100);
        return activity;
    }

    @Test
    public void startsWithTheClockAtZero() throws Exception {
        AcMain activity = start();
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.timer_main_tv_time)).getText().toString());
    }
}
