/*
 * Turns the wake-up alarm broadcast into a ServiceTimer start, copying every extra across.
 * startWakefulService holds a wake lock so the device stays awake during the handoff.
 */
package net.renretix.timer.keepAlive;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.renretix.timer.ServiceTimer;

public class ReceiverWakeUpAlarm extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ServiceTimer.class);
        serviceIntent.putExtras(intent);
        startWakefulService(context, serviceIntent);
    }
}
