/*
 * Any broadcast it receives starts ServiceTimer with event type 2, so the service reloads its
 * saved timer state.
 */
package net.renretix.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverInit extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ServiceTimer.startServiceWithType(context, 2);
	}
}
