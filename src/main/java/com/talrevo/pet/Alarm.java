/*
 * Wakes on a repeating alarm and restarts PetService when it is not running and overlay drawing is
 * allowed. scheduleAlarm registers a broadcast to this receiver on the elapsed-time clock,
 * repeating about every fifteen minutes. cancelAlarm rebuilds the same PendingIntent, cancels the
 * alarm and stops the service. Both methods must use the same target class and request code 11, or
 * the cancel would not match the scheduled alarm.
 */
package com.talrevo.pet;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

public class Alarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The partial wake lock keeps the CPU running while the service start is issued; with no
        // PowerManager the lock stays null and both acquire and release are skipped.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock=null;
        if (powerManager!=null) {
            wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"pet:alarm_tag");
        }
        if(wakeLock!=null) {
            // The timeout is 10*60*1000 = 600000 ms, ten minutes, so the lock frees itself even if
            // release is never reached.
            wakeLock.acquire(10*60*1000);
        }
        // Below API 23 the overlay permission check is skipped; from API 23 on the service starts
        // only if overlays are allowed.
        if(!isServiceRunning(context)&&(Build.VERSION.SDK_INT<Build.VERSION_CODES.M||Settings.canDrawOverlays(context)))
        {
            // From API 26 a start from the background must go through startForegroundService.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)context.startForegroundService(new Intent(context,PetService.class));
            else context.startService(new Intent(context,PetService.class));
        }
        if(wakeLock!=null)wakeLock.release();
    }

    public void scheduleAlarm(Context context,long timeMS)
    {
        AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent=new Intent(context,Alarm.class);
        PendingIntent pIntent=null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            // FLAG_UPDATE_CURRENT makes a broadcast with request code 11 replace any existing one
            // instead of adding a second alarm.
            pIntent=PendingIntent.getBroadcast(context,11,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else pIntent=PendingIntent.getBroadcast(context,11,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        if(alarmManager!=null)
        {
            // The first fire is timeMS after now on the elapsed clock (timeMS=5000 fires about 5 s
            // later), then about every 15 minutes, and the alarm wakes the device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+timeMS,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES,pIntent);
        }
    }

    private boolean isServiceRunning(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager!=null)
        {
            // Returns true on the first running service whose class name equals PetService's.
            for(ActivityManager.RunningServiceInfo service:manager.getRunningServices(Integer.MAX_VALUE))
            {
                if(PetService.class.getName().equals(service.service.getClassName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void cancelAlarm(Context context)
    {
        Intent intent=new Intent(context,Alarm.class);
        PendingIntent pIntent=null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            // Same intent, request code and flags as scheduleAlarm so the cancel matches the
            // scheduled alarm.
            pIntent=PendingIntent.getBroadcast(context,11,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else pIntent=PendingIntent.getBroadcast(context,11,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager!=null)alarmManager.cancel(pIntent);
        // The service is stopped even when no AlarmManager is available.
        context.stopService(new Intent(context,PetService.class));
    }
}
