/*
 * Robolectric tests of MainActivity: the stats it shows, the drinks, food and cleaning popups, the
 * rewarded ad, sound settings, outfits, the settings dialog, death and restart, and the animated
 * menu cloud. Each test hatches or grows a pet through StartTest helpers and taps views and
 * popups. It then checks prefs timestamps, static fields on ProgressService and PetService,
 * scheduled alarms, sounds played, and the activities or services started. Where the checks need
 * needs recomputed from prefs, a ProgressService is created by hand, and the screen is paused and
 * resumed so it redraws.
 */
package com.talrevo.pet;

import static com.talrevo.pet.StartTest.allow;
import static com.talrevo.pet.StartTest.assertSoundsReleased;
import static com.talrevo.pet.StartTest.app;
import static com.talrevo.pet.StartTest.createdPetService;
import static com.talrevo.pet.StartTest.grown;
import static com.talrevo.pet.StartTest.hatch;
import static com.talrevo.pet.StartTest.idle;
import static com.talrevo.pet.StartTest.idleFor;
import static com.talrevo.pet.StartTest.launch;
import static com.talrevo.pet.StartTest.message;
import static com.talrevo.pet.StartTest.nextStarted;
import static com.talrevo.pet.StartTest.popup;
import static com.talrevo.pet.StartTest.prefs;
import static com.talrevo.pet.StartTest.press;
import static com.talrevo.pet.StartTest.startedPetService;
import static com.talrevo.pet.StartTest.timesPlayed;
import static com.talrevo.pet.StartTest.text;
import static com.talrevo.pet.StartTest.tap;
import static com.talrevo.pet.StartTest.tapCircle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Checks both the bar's level and that its tint equals the given colour resource.
     */
    private static void assertBar(View screen, int id, int progress, int color) {
        ProgressBar bar = screen.findViewById(id);
        assertEquals(progress, bar.getProgress());
        assertEquals(app().getColor(color), bar.getProgressTintList().getDefaultColor());
    }

    private static AlarmManager alarms() {
        return app().getSystemService(AlarmManager.class);
    }

    @Test
    public void showsStageGenerationNameAgeAndNeedsColouredByLevel() {
        ActivityController<MainActivity> controller = hatch("Kiki");
        // pocetakHunger and pocetakFun are set back from now by fixed amounts. The asserts below
        // then expect the energy bar at 10 in red, the fun bar at 30 in orange, and sleep and
        // hygiene at 50 in green.
        long now = System.currentTimeMillis();
        prefs().edit().putInt("generation", 2)
                .putLong("pocetakHunger", now - 51840000L)
                .putLong("pocetakFun", now - 50400000L)
                .apply();
        // ProgressService recomputes from the new prefs, and pause then resume makes the activity
        // redraw with those values.
        Robolectric.buildService(ProgressService.class).create();
        controller.pause().resume();
        View screen = controller.get().findViewById(R.id.adFrame);
        assertEquals("Stage 1", text(screen.findViewById(R.id.age)));
        assertEquals("Generation 2", text(screen.findViewById(R.id.genlabel)));
        assertEquals("Kiki", text(screen.findViewById(R.id.name)));
        assertEquals("Age: 0 days 0 h 0", text(screen.findViewById(R.id.status)));
        assertBar(screen, R.id.energyBar, 10, R.color.red);
        assertBar(screen, R.id.funBar, 30, R.color.orange);
        assertBar(screen, R.id.sleepBar, 50, R.color.green);
        assertBar(screen, R.id.hygieneBar, 50, R.color.green);
        // The ad container must hold exactly one child view.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void drinksAreCountedByAgeLowerTheSleepDebtAndTurnOffWhenSpent() {
        MainActivity activity = grown(2).get();
        ServiceController<ProgressService> progress = Robolectric.buildService(ProgressService.class).create();
        // The sleep level and energyTime are saved before the drinks so their effect can be
        // measured.
        int sleep = ProgressService.energy;
        long debt = ProgressService.energyTime;
        tap(activity.findViewById(R.id.drinks));
        View popup = popup();
        // The counts shown for a stage two pet: 13 coffees and 1 guarana.
        assertEquals("Coffee: 13", text(popup.findViewById(R.id.coffeeAmount)));
        assertEquals("Guarana: 1", text(popup.findViewById(R.id.guaranaAmount)));
        tap(popup.findViewById(R.id.coffee));
        tap(popup.findViewById(R.id.guarana));
        // Coffee takes 1800000 off energyTime and guarana takes 7200000.
        assertEquals(debt - 1800000 - 7200000, ProgressService.energyTime);
        // With its last one used, guarana stops being clickable and its count turns dark gray.
        assertFalse(popup.findViewById(R.id.guarana).isClickable());
        assertEquals(Color.DKGRAY, ((TextView) popup.findViewById(R.id.guaranaAmount)).getCurrentTextColor());
        assertTrue(PetService.itemAnimation);

        // A new ProgressService recomputes sleep higher than before the drinks. Reopening the
        // popup shows each count one lower, so the used drinks persist.
        progress.destroy();
        Robolectric.buildService(ProgressService.class).create();
        assertTrue(ProgressService.energy > sleep);
        tap(activity.findViewById(R.id.drinks));
        assertEquals("Coffee: 12", text(popup().findViewById(R.id.coffeeAmount)));
        assertEquals("Guarana: 0", text(popup().findViewById(R.id.guaranaAmount)));
    }

    @Test
    public void sleepDarkensTheScreenStopsThePetAfterItsWalkAndSetsTheWakeAlarm() {
        ActivityController<MainActivity> controller = hatch("Kiki");
        PetService pet = startedPetService();
        MainActivity activity = controller.get();
        tap(activity.findViewById(R.id.drinks));
        // The wake alarm is set during the tap, three hours (3 × 3600000 ms) ahead. Its time less
        // three hours must therefore fall between the clock read before the tap and the clock read
        // after it.
        long tapped = SystemClock.elapsedRealtime();
        tap(popup().findViewById(R.id.clearSleepDebt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
        long wake = shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime - 3 * 3600000L;
        assertTrue(wake >= tapped && wake <= SystemClock.elapsedRealtime());
        // The screen finishes within 2000 ms with one moo played. PetService keeps running until
        // it stops itself within a further 30000 ms.
        idleFor(2000);
        assertTrue(activity.isFinishing());
        assertEquals(1, timesPlayed(R.raw.moo));
        assertFalse(shadowOf(pet).isStoppedBySelf());
        idleFor(30000);
        assertTrue(shadowOf(pet).isStoppedBySelf());
    }

    @Test
    public void mosquitoFlyAndFishFeedThePet() {
        MainActivity activity = grown(2).get();
        long hungerStart = prefs().getLong("pocetakHunger", 0);
        tap(activity.findViewById(R.id.food));
        for (int item : new int[]{R.id.mosquito, R.id.fly, R.id.fish})
            tap(popup().findViewById(item));
        // Mosquito, fly and fish push pocetakHunger forward by 1800000, 7200000 and 21600000 in
        // turn, and the item view is shown.
        assertEquals(hungerStart + 1800000 + 7200000 + 21600000, prefs().getLong("pocetakHunger", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item).getVisibility());
    }

    @Test
    public void paperAndSoapCleanThePetAndTheBathWaitsForStageTwo() {
        MainActivity activity = hatch("Kiki").get();
        // A hatched pet has no bath. Paper and soap add 1800000 and 7200000 to pocetakHygiene,
        // taking it from 5000 to 9005000.
        prefs().edit().putLong("pocetakHygiene", 5000L).apply();
        tap(activity.findViewById(R.id.clean));
        assertEquals(View.GONE, popup().findViewById(R.id.bath).getVisibility());
        tap(popup().findViewById(R.id.papir));
        tap(popup().findViewById(R.id.sopa));
        assertEquals(5000L + 1800000 + 7200000, prefs().getLong("pocetakHygiene", 0));

        // At stage two the bath appears and adds 21600000.
        activity = grown(2).get();
        long hygieneStart = prefs().getLong("pocetakHygiene", 0);
        tap(activity.findViewById(R.id.clean));
        tap(popup().findViewById(R.id.bath));
        assertEquals(hygieneStart + 21600000, prefs().getLong("pocetakHygiene", 0));
    }

    @Test
    public void theRewardedAdGivesThreeHoursOfFun() {
        MainActivity activity = hatch("Kiki").get();
        // Choosing rock_paper_scissors here opens the ad dialog. Confirming adds 10800000 to
        // pocetakFun, taking it from 1000 to 10801000, and starts ProgressService.
        prefs().edit().putLong("pocetakFun", 1000L).apply();
        tap(activity.findViewById(R.id.games));
        tap(popup().findViewById(R.id.rock_paper_scissors));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Clearing earlier service starts leaves the ad's ProgressService as the next one.
        shadowOf(app()).clearStartedServices();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1000L + 10800000, prefs().getLong("pocetakFun", 0));
        assertEquals(ProgressService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void soundSettingsAreSavedShownAndHeeded() {
        MainActivity activity = hatch("Kiki").get();
        // Each pair is a toggle button and its label, matched by index with the pref key it
        // writes.
        int[][] settings = {{R.id.vibration_button, R.id.vibration}, {R.id.pets_sound_button, R.id.pets_sound},
                {R.id.click_button, R.id.click}, {R.id.game_sound_button, R.id.game_sound}};
        String[] keys = {"vibracija", "pets_sound", "click_sound", "game_sound"};
        tapCircle(activity, R.id.circle1);
        View popup = popup();
        for (int i = 0; i < settings.length; i++) {
            // Opposite defaults prove that each tap stores a value: the first tap writes false and
            // turns the label dark gray, the second writes true with the whitetext colour.
            tap(popup.findViewById(settings[i][0]));
            assertFalse(prefs().getBoolean(keys[i], true));
            assertEquals(Color.DKGRAY, ((TextView) popup.findViewById(settings[i][1])).getCurrentTextColor());
            tap(popup.findViewById(settings[i][0]));
            assertTrue(prefs().getBoolean(keys[i], false));
            assertEquals(app().getColor(R.color.whitetext), ((TextView) popup.findViewById(settings[i][1])).getCurrentTextColor());
        }
        // The click sound is switched off again. Reopening the popup must show it off and play no
        // click, so the count taken before that tap stays the same.
        tap(popup.findViewById(R.id.click_button));
        idle();
        int clicks = timesPlayed(R.raw.click);
        tapCircle(activity, R.id.circle1);
        idle();
        assertEquals(Color.DKGRAY, ((TextView) popup().findViewById(R.id.click)).getCurrentTextColor());
        assertEquals(clicks, timesPlayed(R.raw.click));
        assertSoundsReleased();
    }

    @Test
    public void outfitsFromStageThreeAreWornAndTakenOff() {
        // A stage four pet; its tattoos are hidden.
        ActivityController<MainActivity> controller = grown(4);
        MainActivity activity = controller.get();
        tapCircle(activity, R.id.circle2);
        assertEquals(View.GONE, popup().findViewById(R.id.tattoos).getVisibility());
        // Wearing the ribbon stores "_ribbon" in odelo, sets PetService.outfitChanged and closes
        // the popup; choosing it again removes the key.
        tap(popup().findViewById(R.id.ribbon));
        assertEquals("_ribbon", prefs().getString("odelo", ""));
        assertTrue(PetService.outfitChanged);
        assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());

        tapCircle(activity, R.id.circle2);
        tap(popup().findViewById(R.id.ribbon));
        assertFalse(prefs().contains("odelo"));
    }

    @Test
    public void settingsDialogSendsFeedbackRatesSharesShowsThePolicyAndCancels() {
        MainActivity activity = hatch("Kiki").get();
        // Buttons and expected intent actions match by index. A chooser's wrapped intent is
        // unwrapped first, and each button must close the dialog.
        int[] buttons = {R.id.feedback_button, R.id.updateButton, R.id.share_button};
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_SEND};
        for (int i = 0; i < buttons.length; i++) {
            tapCircle(activity, R.id.circle3);
            Dialog dialog = ShadowDialog.getLatestDialog();
            tap(dialog.findViewById(buttons[i]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(actions[i], intent.getAction());
            assertFalse(dialog.isShowing());
        }
        tapCircle(activity, R.id.circle3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The policy opens in a WebView inside an alert dialog, and cancel closes the settings
        // dialog.
        tap(dialog.findViewById(R.id.privacy_policy));
        WebView policy = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("https://policy.example/privacy", shadowOf(policy).getLastLoadedUrl());
        tap(dialog.findViewById(R.id.cancel_button));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNeedAtZeroKillsThePetExitCancelsTheAlarmAndRestartKeepsTheId() {
        ActivityController<MainActivity> controller = hatch("Kiki");
        createdPetService();
        String id = prefs().getString("uniqueID", null);
        // A zero pocetakHygiene and a large trosioEnergyVreme bring a need down to zero. An alarm
        // is scheduled so its cancelling can be checked, and earlier activity starts are cleared.
        prefs().edit().putLong("pocetakHygiene", 0L).putLong("trosioEnergyVreme", 60000000L).apply();
        new Alarm().scheduleAlarm(app(), 900000);
        shadowOf(app()).clearNextStartedActivities();
        // One command to ProgressService marks the pet dead in zivJe, stops PetService and cuts
        // trosioEnergyVreme from 60000000 to 50400000. It plays no urgent alert, opens only
        // MainActivity and stops itself.
        ProgressService progress = Robolectric.buildService(ProgressService.class).create().startCommand(0, 1).get();
        assertFalse(prefs().getBoolean("zivJe", true));
        assertEquals(PetService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(50400000L, prefs().getLong("trosioEnergyVreme", 0));
        assertEquals(0, timesPlayed(R.raw.urgent_alert));
        nextStarted(MainActivity.class, false);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(shadowOf(progress).isStoppedBySelf());

        // Resuming shows the death dialog with the alarm still set; declining finishes the screen
        // and cancels the alarm.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kiki died.", message(dialog));
        assertFalse(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        // Relaunching and confirming starts over: uniqueID is kept, name is removed and a new name
        // is asked for.
        allow();
        controller = launch();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(id, prefs().getString("uniqueID", null));
        assertFalse(prefs().contains("name"));
        assertEquals(app().getString(R.string.enter_name), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void theCloudWobblesAndFansTheMenuCirclesOutAndIn() {
        MainActivity activity = hatch("Kiki").get();
        View cloud = activity.findViewById(R.id.animatedCircle);
        View left = activity.findViewById(R.id.circle1);
        View right = activity.findViewById(R.id.circle3);
        // Pausing the choreographer makes animations advance only as idleFor moves the clock, so
        // the rotation can be sampled over thirty 16 ms frames; the peak tilt must pass 20
        // degrees.
        ShadowChoreographer.setPaused(true);
        tap(cloud);
        float tilt = 0;
        for (int i = 0; i < 30; i++) {
            idleFor(16);
            tilt = Math.max(tilt, cloud.getRotationX());
        }
        assertTrue(tilt > 20);
        // After a further second the circles are opaque and fanned out, the left one up and to the
        // left and the right one to the right. A second tap folds them back within 3000 ms.
        idleFor(1000);
        assertEquals(1f, left.getAlpha(), 0f);
        assertTrue(left.getTranslationX() < 0 && right.getTranslationX() > 0 && left.getTranslationY() < 0);

        tap(cloud);
        idleFor(3000);
        assertEquals(0f, left.getAlpha(), 0f);
        assertEquals(0f, right.getTranslationX(), 0f);
    }
}
