/*
 * Sets and clears the wake-up that restarts the timer service. The wake-up is an exact RTC_WAKEUP
 * alarm that broadcasts to ReceiverWakeUpAlarm and, from Lollipop on, also a job for
 * DaemonJobService that is due a second earlier. cancelWakeUp rebuilds the same PendingIntent that
 * scheduleWakeUp uses, so the alarm manager can match it.
 */
package net.renretix.timer.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import net.renretix.timer.keepAlive.DaemonJobService;
import net.renretix.timer.keepAlive.ReceiverWakeUpAlarm;

public class WakeUpScheduler {

    public static void setStatusBarTint(Activity activity) {
        // The tint is applied only on API 19 and 20. The colour's alpha is 00, so the tinted
        // status bar is fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(Color.parseColor("#00ffffff"));
        }
    }

    public static void cancelWakeUp(Context context) {
        Intent intent = new Intent(context, ReceiverWakeUpAlarm.class);
        Bundle bundle = new Bundle();
        bundle.putInt("Timer_event_type", 3);
        intent.putExtras(bundle);
        // Uses the same receiver class and request code 0 as scheduleWakeUp. PendingIntent
        // matching ignores extras, so this finds the pending alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // cancelAll removes every job this app has scheduled, not only job 1.
            jobScheduler.cancelAll();
        }
    }

    /**
     * wakeUpTime is wall-clock milliseconds, as from System.currentTimeMillis, because both the
     * RTC_WAKEUP alarm and the job delay are measured against it.
     */
    public static void scheduleWakeUp(Context context, long wakeUpTime) {
        Intent intent = new Intent(context, ReceiverWakeUpAlarm.class);
        Bundle bundle = new Bundle();
        bundle.putInt("Timer_event_type", 3);
        intent.putExtras(bundle);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From M, setExactAndAllowWhileIdle still fires in Doze. From KitKat, plain set may be
        // batched and delayed, so setExact is used. Before KitKat, set was already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime, pi);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            am.setExact(AlarmManager.RTC_WAKEUP, wakeUpTime, pi);
        }else{
            am.set(AlarmManager.RTC_WAKEUP, wakeUpTime, pi);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Reusing job id 1 replaces any earlier job. Setting the minimum latency equal to the
            // deadline pins the run to one second before the alarm: with wakeUpTime 60,000 ms
            // ahead, both values are 59,000 ms.
            JobInfo jobInfo = new JobInfo.Builder(1,
                    new ComponentName(context.getPackageName(), DaemonJobService.class.getName())
            ).setMinimumLatency(wakeUpTime - System.currentTimeMillis() - 1000L)
                    .setOverrideDeadline(wakeUpTime - System.currentTimeMillis() - 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setRequiresCharging(false)
                    .setRequiresDeviceIdle(false)
                    .build();

            jobScheduler.schedule(jobInfo);
        }
    }
}
