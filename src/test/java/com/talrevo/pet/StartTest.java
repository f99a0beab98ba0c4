package com.talrevo.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

//The game as a launcher starts it; its helpers start the other tests where a user starts
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    //Sounds play, and the user has granted the overlay and notifications
    static void allow() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    //Starts the activity that the manifest names for the launcher
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        try {
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
        controller.pause().resume();
        idle();
        return controller;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartAsksForPermissionsThenHatchesThePet() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(app().getString(R.string.app_name) + ": " + activity.getClass().getSimpleName() + " shows: " + message(dialog));
        assertEquals(app().getString(R.string.draw_over), message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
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
        assertEquals("Kiki", ((TextView) activity.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void anEmptyNameKeepsPetAndExitCloses() {
        assertEquals("Pet", ((TextView) hatch("").get().findViewById(R.id.name)).getText().toString());

        prefs().edit().clear().apply();
        MainActivity activity = launch().get();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("zivJe", false));
    }
}
