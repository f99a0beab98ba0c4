/*
 * Turns stored timestamps into a virtual pet's age and four need levels from 0 to 100, and reports
 * them in a notification. onCreate reads the "preferences" store, derives the age text, growth
 * stage, energy, hunger, fun and hygiene, writes the adjusted timestamps back and leaves the
 * levels in public static fields. onStartCommand works from those fields: if any level is zero it
 * saves "zivJe" as false, stops PetService and stops itself. Otherwise it sets warning lines on
 * PetService.notificationBuilder, may play an alert, and enters the foreground. onDestroy charges
 * the time the service ran to energy.
 */
package com.talrevo.pet;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class ProgressService extends Service {
    public static int energy, hunger, fun, hygiene;
    public static String ageText;
    /**
     * energyTime is accumulated drain in milliseconds: 0 is full energy and 50,400,000 (14 hours)
     * is empty.
     */
    public static long energyTime, ageMillis;
    private SharedPreferences prefs;
    long birthTime, sessionStart;

    /**
     * From API 26 this always calls startForeground, which a service launched through
     * startForegroundService must do, and from API 29 it adds the media playback type. Below 26 it
     * only posts the notification, and skips it when the user has turned notifications off.
     */
    private void startForegroundNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        //Nothing to post if notifications are disabled, unless the service must enter the foreground
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !notificationManager.areNotificationsEnabled())
            return;

        //Start notification as foreground service based on Build version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NotificationIds.notificationId, PetService.notificationBuilder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(NotificationIds.notificationId, PetService.notificationBuilder.build());
        } else {
            //Start normal notification if SDK is lower than 26 (foreground = false)
            notificationManager.notify(NotificationIds.notificationId, PetService.notificationBuilder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Initialize saved data
        prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        sessionStart = System.currentTimeMillis();

        birthTime = prefs.getLong("pocetakAge", 0);
        if (birthTime == 0) {
            //Check if pet is new, set current time as born date
            birthTime = sessionStart;
            prefsEditor.putLong("pocetakAge", birthTime);
            prefsEditor.apply();
        }
        ageMillis = sessionStart - birthTime;
        // Example: 90,061,000 ms is 1 day, leaving 3,661,000 ms, so 1 hour, leaving 61,000 ms, so
        // 1 minute.
        int
                age_days = (int) (ageMillis / 86400000),
                age_hours = (int) ((ageMillis - 86400000L * age_days) / 3600000),
                age_minutes = (int) (ageMillis - 86400000L * age_days - 3600000L * age_hours) / 60000;

        ageText = getString(R.string.ageLabel) + age_days +
                getString(R.string.daysLabel) + age_hours + getString(R.string.hoursLabel) + age_minutes;

        long ageTimer = System.currentTimeMillis() - birthTime;
        // Stage is 4 past 6 days (518,400,000 ms), 3 past 3 days and 2 past 1 day; otherwise it is
        // 1. The tests are strict, so a pet exactly 1 day old is still stage 1.
        if (ageTimer > 518400000L)
            prefsEditor.putInt("stage", 4);
        else if (ageTimer > 259200000L)
            prefsEditor.putInt("stage", 3);
        else if (ageTimer > 86400000L)
            prefsEditor.putInt("stage", 2);
        else prefsEditor.putInt("stage", 1);


        //Current energy values - from preferences
        energyTime = prefs.getLong("trosioEnergyVreme", 25200000L);
        // Idle time runs from the stored "krajEnergy" to now, and is 0 if none is stored. It
        // lowers energyTime by 1.5 times its length, so 2 idle hours take 3 hours off the drain.
        long idleTimeE = sessionStart - prefs.getLong("krajEnergy", sessionStart);
        energyTime = (long) (energyTime - idleTimeE * 1.5);

        // Energy drops 1 point per 504,000 ms: the default 25,200,000 gives 100 - 700 / 14 = 50.
        energy = (int) (100 - energyTime / 36000L / 14);

        if (energy < 0) {
            energy = 0;
            energyTime = 50400000L;
        }
        if (energy > 100) {
            energy = 100;
            energyTime = 0L;
        }

        prefsEditor.putLong("trosioEnergyVreme", energyTime);
        // Recording this start as the last end keeps the idle span from being credited twice if
        // the service is recreated without onDestroy running.
        prefsEditor.putLong("krajEnergy", sessionStart);

        //Idle time counts at a reduced rate for the other needs
        double idleTime = idleTimeE / 2 / 1.5;

        // Each other need falls from a start timestamp. Idle time moves that start later by a
        // third of its length (halved, then divided by 1.5), so 3 idle hours cost those needs only
        // 2 hours. A missing start defaults to 8 hours back, which gives hunger 50, and hunger
        // reaches 0 after 16 hours (57,600,000 ms).
        long hungerStart = (long) (prefs.getLong("pocetakHunger", sessionStart - 28800000L) + idleTime);
        hunger = (int) (100 - (sessionStart - hungerStart) / 36000L / 16);

        if (hunger < 0) {
            hunger = 0;
            hungerStart = sessionStart - 57600000L;
        }
        if (hunger > 100) {
            hunger = 100;
            hungerStart = sessionStart;
        }
        prefsEditor.putLong("pocetakHunger", hungerStart);

        // Fun defaults to 10 hours back (level 50) and empties over 20 hours; TTTActivity raises
        // it by moving "pocetakFun" later.
        long funStart = (long) (prefs.getLong("pocetakFun", sessionStart - 36000000L) + idleTime);
        fun = (int) (100 - (sessionStart - funStart) / 36000L / 20);

        if (fun < 0) {
            fun = 0;
            funStart = sessionStart - 72000000L;
        }
        if (fun > 100) {
            fun = 100;
            funStart = sessionStart;
        }
        prefsEditor.putLong("pocetakFun", funStart);

        // Hygiene defaults to 12 hours back (level 50) and empties over 24 hours (86,400,000 ms).
        long hygieneStart = (long) (prefs.getLong("pocetakHygiene", sessionStart - 43200000L) + idleTime);
        hygiene = (int) (100 - (sessionStart - hygieneStart) / 36000L / 24);

        if (hygiene < 0) {
            hygiene = 0;
            hygieneStart = sessionStart - 86400000L;
        }
        if (hygiene > 100) {
            hygiene = 100;
            hygieneStart = sessionStart;
        }
        prefsEditor.putLong("pocetakHygiene", hygieneStart);
        prefsEditor.apply();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        long sessionEnd = System.currentTimeMillis();
        // Running time adds drain at its own length, while stopped time is credited back at 1.5
        // times by the next onCreate.
        energyTime = energyTime + sessionEnd - sessionStart;

        prefsEditor.putLong("trosioEnergyVreme", energyTime);
        prefsEditor.putLong("krajEnergy", System.currentTimeMillis());
        prefsEditor.apply();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (MainActivity.isForeground)
            startActivity(mainIntent);

        // START_NOT_STICKY keeps the system from recreating the service once a need has hit zero.
        if (energy == 0 || hunger == 0 || fun == 0 || hygiene == 0) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("zivJe", false);
            prefsEditor.apply();
            stopService(new Intent(this, PetService.class));
            if (!MainActivity.isForeground)
                startActivity(mainIntent);
            //A service started for the foreground enters it before it stops
            startForegroundNotification();
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        if (PetService.notificationBuilder != null)
            PetService.notificationBuilder.setStyle(inboxStyle);
        // Slot 0 is used only when all needs are at 50 or above. Slots 1 to 4 hold the energy,
        // hunger, fun and hygiene lines, and each stays null while its need is at 50 or more.
        String[] inboxMessages = new String[5];
        // Any need under 20 switches to the urgent sound and the critical title.
        int sound = R.raw.alert;

        String notificationTitle = getString(R.string.titleNormal);


        if (energy < 20) {
            inboxMessages[1] = getString(R.string.energyCritical);
            notificationTitle = getString(R.string.titleCritical);
            sound = R.raw.urgent_alert;
        } else if (energy < 50)
            inboxMessages[1] = getString(R.string.energyLow);

        if (hunger < 20) {
            inboxMessages[2] = getString(R.string.hungerCritical);
            notificationTitle = getString(R.string.titleCritical);
            sound = R.raw.urgent_alert;
        } else if (hunger < 50)
            inboxMessages[2] = getString(R.string.hungerLow);

        if (fun < 20) {
            inboxMessages[3] = getString(R.string.funCritical);
            notificationTitle = getString(R.string.titleCritical);
            sound = R.raw.urgent_alert;
        } else if (fun < 50)
            inboxMessages[3] = getString(R.string.funLow);

        if (hygiene < 20) {
            inboxMessages[4] = getString(R.string.hygieneCritical);
            notificationTitle = getString(R.string.titleCritical);
            sound = R.raw.urgent_alert;
        } else if (hygiene < 50)
            inboxMessages[4] = getString(R.string.hygieneLow);

        // PetService.alertPlayed lets one sound play per stretch of warnings; it is cleared only
        // when every need is back at 50 or above.
        if (inboxMessages[1] == null && inboxMessages[2] == null && inboxMessages[3] == null && inboxMessages[4] == null) {
            inboxMessages[0] = getString(R.string.allNeedsMet);
            notificationTitle = getString(R.string.titleFine);
            PetService.alertPlayed = false;
        } else if (!PetService.alertPlayed) {
            PetService.alertPlayed = true;
            MediaPlayer player = MediaPlayer.create(getApplicationContext(), sound);
            // A partial wake lock keeps playback running with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.start();
            player.setOnCompletionListener(MediaPlayer::release);
        }


        for (int i = 0; i < 5; i++)
            inboxStyle.addLine(inboxMessages[i]);

        // inboxStyle was attached to the shared builder above, so these lines appear when
        // startForegroundNotification builds it.
        inboxStyle.setBigContentTitle(notificationTitle);

        //Start as foreground service
                startForegroundNotification();

        //Restart the service if the system kills it
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
