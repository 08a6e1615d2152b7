package net.renretix.timer.keepAlive;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.renretix.timer.ServiceTimer;

public class ReceiverWakeUpAlarm extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent2 = new Intent(context, ServiceTimer.class);
        intent2.putExtras(intent);
        startWakefulService(context, intent2);
    }
}
