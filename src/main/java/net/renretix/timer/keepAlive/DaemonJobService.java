/*
 * Job run by the Lollipop-and-later wake-up schedule. When it starts, it looks for ServiceTimer
 * among the running services and starts that service only if it is absent. All of its work happens
 * synchronously inside onStartJob, so the job finishes at once.
 */
package net.renretix.timer.keepAlive;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

import net.renretix.timer.ServiceTimer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DaemonJobService extends JobService {
    /**
     * 判断服务是否开启
     */
    public boolean isServiceRunning(Context mContext,String className) {
        // Asks for up to 1024 running services and stops at the first one whose class name equals
        // className. An empty list gives false.
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(1024);
        if (serviceList.isEmpty()) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {

            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                Log.d("ICY", "--------equal and break");
                break;
            }
        }
        return isRunning;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ICY", "----JobService destroyrd");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, if it was
        // started with startService.
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("ICY", "----JobService start");
        if(!isServiceRunning(DaemonJobService.this, ServiceTimer.class.getName())){
            Log.d("ICY", "----JobService start timing service");
            ServiceTimer.startService(this);
        }else{
            Log.d("ICY", "----JobService servicetomato is running");
        }
        // false tells the scheduler the job is already finished and no work is left running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("ICY", "----JobService stop");
        // false means a stopped job is not rescheduled.
        return false;
    }

}
