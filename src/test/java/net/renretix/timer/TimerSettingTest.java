/*
 * Clicks each switch and choice in TimerSetting, then checks the stored values through TimerPrefs,
 * which other screens read. Each of the four switches is clicked once, so the values asserted are
 * the opposite of the starting ones. AcMain is then built to show that it honours keep-screen-on
 * being off. The alert-time dialog and the ringtone picker are answered through Robolectric
 * shadows, not real UI.
 */
package net.renretix.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TimerSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchesAndChoicesAreStoredForTheAppToRead() {
        TimerSetting screen = Robolectric.buildActivity(TimerSetting.class).setup().get();
        screen.findViewById(R.id.st_keep_screen_on).performClick();
        screen.findViewById(R.id.st_timing_water_sound).performClick();
        screen.findViewById(R.id.st_alert_ring).performClick();
        screen.findViewById(R.id.st_alert_vibrate).performClick();
        assertFalse(TimerPrefs.isKeepScreenOn(app));
        assertFalse(TimerPrefs.isWaterdropSound(app));
        assertFalse(TimerPrefs.isAlertRing(app));
        assertTrue(TimerPrefs.isAlertVibrate(app));
        AcMain main = Robolectric.buildActivity(AcMain.class).setup().get();
        // Masks out FLAG_KEEP_SCREEN_ON; zero means AcMain did not set it.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        screen.findViewById(R.id.timer_setting_rlbt_alerttime).performClick();
        // Picks the third entry; the stored alert time is its index 2, and the label shows the
        // matching string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, TimerPrefs.getAlertTime(app));
        assertEquals(app.getResources().getStringArray(R.array.timersetting_alerttime_str)[2],
                ((TextView) screen.findViewById(R.id.timer_setting_tv_alerttime_time)).getText().toString());

        screen.findViewById(R.id.timer_setting_rlbt_ringtype).performClick();
        // The ring-type row should start the system ringtone picker for a result; the test takes
        // that intent and answers it.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Answers with RESULT_OK and a content URI as the picked tone, which should be stored in
        // its string form.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), TimerPrefs.getRingtone(app));
    }
}
