package com.talrevo.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

//The game as a launcher starts it; its helpers start the other tests where a user starts
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Each data source the game sets is added when set, so one sound played twice appears twice.
     */
    static final List<DataSource> sounds = new ArrayList<>();
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    //Runs what is due, with the next frame
    static void idle() {
        idleFor(20);
    }

    //Runs the looper for a time, a frame at a time
    static void idleFor(long millis) {
        // Steps of 16 ms, the last one shorter: 20 ms runs 16 then 4. Zero or less runs nothing.
        for (long run = 0; run < millis; run += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - run)));
    }

    //The game's shared state as a new process has it
    static void freshProcess() {
        PetService.exitRequested = null;
        PetService.itemAnimation = null;
        PetService.outfitChanged = false;
        PetService.statsChanged = true;
        PetService.alertPlayed = false;
    }

    //Sounds play and are recorded in the order they start
    static void recordSounds() {
        freshProcess();
        sounds.clear();
        players.clear();
        // Every sound is given 100 ms of length and no preparing delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    //Every sound played to its end has let its player go
    static void assertSoundsReleased() {
        // 200 ms is twice the 100 ms length given in recordSounds, so every sound has ended. END
        // means release was called.
        idleFor(200);
        for (ShadowMediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    static int timesPlayed(int sound) {
        // Counts only sources given as this resource URI. A sound set another way counts zero.
        return Collections.frequency(sounds, DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + sound));
    }

    //The user has granted the overlay and notifications
    static void allow() {
        // This also resets shared state and sound records.
        recordSounds();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    //Starts the activity that the manifest names for the launcher
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() {
        // If the manifest names no launcher, this is null and the next line throws.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        try {
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // An unchecked cast: a launcher of another class fails only where get() is used.
            ActivityController<MainActivity> controller = (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent);
            controller.setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    //A pet named in the new game dialog, with the screen shown again
    static ActivityController<MainActivity> hatch(String name) {
        allow();
        ActivityController<MainActivity> controller = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nameInput)).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Pausing and resuming makes the activity read the saved pet again and show its name.
        controller.pause().resume();
        idle();
        return controller;
    }

    static void press(AlertDialog dialog, int button) {
        tap(dialog.getButton(button));
    }

    //The next intent that started the given component, skipping others
    static Intent nextStarted(Class<?> component, boolean service) {
        Intent intent;
        // Intents taken here are removed from the queue, including the skipped ones, so later
        // calls do not see them.
        do {
            intent = service ? shadowOf(app()).getNextStartedService() : shadowOf(app()).getNextStartedActivity();
            assertNotNull(component.getSimpleName() + " was not started", intent);
        } while (!component.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    //Builds the activity that the game started, from its intent
    static <T extends Activity> T started(Class<T> activity) {
        return Robolectric.buildActivity(activity, nextStarted(activity, false)).setup().get();
    }

    //The pet service, created from the intent the game started it with
    static ServiceController<PetService> createdPetService() {
        return Robolectric.buildService(PetService.class, nextStarted(PetService.class, true)).create();
    }

    //The pet service started: its walk never ends, so from here frames come only as time is run
    static PetService startedPetService() {
        // The endless walk would otherwise keep posting frames. With the choreographer paused,
        // they run only with idleFor.
        ShadowChoreographer.setPaused(true);
        return createdPetService().startCommand(0, 1).get();
    }

    //A pet so many days old, its needs and stage read by ProgressService and PetService, the screen shown again
    static ActivityController<MainActivity> grown(int days) {
        ActivityController<MainActivity> controller = hatch("Kiki");
        // Keep the L: an int product overflows past 24 days (25 × 86,400,000 > 2,147,483,647). For
        // example, 3 days is 259,200,000 ms.
        prefs().edit().putLong("pocetakAge", System.currentTimeMillis() - days * 86400000L).apply();
        Robolectric.buildService(ProgressService.class).create();
        createdPetService();
        // Drops what was started so far, so nextStarted finds only services started after this.
        shadowOf(app()).clearStartedServices();
        controller.pause().resume();
        idle();
        return controller;
    }

    //A finger's touch at the view's centre, dispatched through its window as laid out
    static void tap(View view) {
        // Idling first lets layout and posted work finish, so the location and size are current.
        idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Down and up share this down time, as one gesture.
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    //Fans the cloud's circles out and touches one of them
    static void tapCircle(Activity activity, int circle) {
        tap(activity.findViewById(R.id.animatedCircle));
        // Gives the fan-out a second of frames before the touch.
        idleFor(1000);
        tap(activity.findViewById(circle));
    }

    static View popup() {
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartAsksForPermissionsThenHatchesThePet() {
        recordSounds();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(app().getString(R.string.app_name) + ": " + activity.getClass().getSimpleName() + " shows: " + message(dialog));
        assertEquals(app().getString(R.string.draw_over), message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The order of the first start is: overlay, then notifications, then name. Each grant is
        // checked again on resume.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.notify), message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.enter_name), message(dialog));
        ((EditText) dialog.findViewById(R.id.nameInput)).setText("Kiki");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("stage", 0));
        assertTrue(prefs().getBoolean("zivJe", false));
        assertEquals(PetService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        controller.pause().resume();
        assertEquals("Kiki", text(activity.findViewById(R.id.name)));
    }

    @Test
    public void anEmptyNameKeepsPetAndExitCloses() {
        assertEquals("Pet", text(hatch("").get().findViewById(R.id.name)));

        // Cleared preferences make the next launch a first start again.
        prefs().edit().clear().apply();
        recordSounds();
        MainActivity activity = launch().get();
        // Cancelling the first dialog of that start ends the activity with no living pet.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("zivJe", false));
    }
}
