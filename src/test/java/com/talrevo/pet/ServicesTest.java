/*
 * Robolectric tests of the background parts. PetService draws the pet in a window-manager overlay,
 * ProgressService turns need timestamps in prefs into the foreground needs notification, stage and
 * alerts, and Alarm starts the pet when allowed. The pet view is found among the views added to
 * the shadow window manager and is driven by synthetic MotionEvents. Each call to
 * needsNotification builds and starts a new ProgressService, so each call acts as a fresh tick
 * against the same prefs.
 */
package com.talrevo.pet;

import static com.talrevo.pet.StartTest.app;
import static com.talrevo.pet.StartTest.createdPetService;
import static com.talrevo.pet.StartTest.grown;
import static com.talrevo.pet.StartTest.hatch;
import static com.talrevo.pet.StartTest.idleFor;
import static com.talrevo.pet.StartTest.nextStarted;
import static com.talrevo.pet.StartTest.popup;
import static com.talrevo.pet.StartTest.prefs;
import static com.talrevo.pet.StartTest.startedPetService;
import static com.talrevo.pet.StartTest.tap;
import static com.talrevo.pet.StartTest.tapCircle;
import static com.talrevo.pet.StartTest.timesPlayed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static ImageView petImage(PetService pet) {
        // Takes the last view added to the window manager, expecting the pet's overlay to be the
        // newest.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(pet.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1).findViewById(R.id.imageView);
    }

    private static void touch(View view, int action, float x, float y) {
        // Event and down times are both 0; only the action and position matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static Notification needsNotification() {
        // Returns the notification that the new service posted in the foreground.
        return shadowOf(Robolectric.buildService(ProgressService.class).create().startCommand(0, 1).get()).getLastForegroundNotification();
    }

    @Test
    public void thePetWalksInFromAnEdgeATapOpensTheMainScreenADragMovesIt() {
        hatch("Kiki");
        PetService pet = startedPetService();
        ImageView image = petImage(pet);
        assertEquals(R.drawable.pet1, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("Kiki", shadowOf(pet).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The pet starts just past one edge: 60 dp beyond the left, or beyond the top and also
        // above the status bar, or at the right or bottom edge. After 3000 ms it must have moved.
        int x = pet.layoutParams.x, y = pet.layoutParams.y, off = (int) (-60 * PetService.density);
        assertTrue(x == off || x == PetService.screenWidth || y == PetService.screenHeight || y == off - pet.getStatusBarHeight());
        idleFor(3000);
        assertTrue(pet.layoutParams.x != x || pet.layoutParams.y != y);

        // A down and an up at the same spot count as a tap: it opens MainActivity and plays
        // exactly one of the four squeaks.
        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_UP, 10, 10);
        StartTest.idle();
        nextStarted(MainActivity.class, false);
        assertEquals(1, timesPlayed(R.raw.squeak1) + timesPlayed(R.raw.squeak2) + timesPlayed(R.raw.squeak3) + timesPlayed(R.raw.squeak4));

        x = pet.layoutParams.x;
        y = pet.layoutParams.y;
        // Moving the finger by 50 and 30 moves the pet by the same amounts, and releasing after a
        // drag opens nothing.
        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_MOVE, 60, 40);
        assertEquals(x + 50, pet.layoutParams.x);
        assertEquals(y + 30, pet.layoutParams.y);
        touch(image, MotionEvent.ACTION_UP, 60, 40);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void everyItemBringsThePetToItWithItsSoundAndRestartsTheNeeds() {
        MainActivity main = hatch("Kiki").get();
        startedPetService();
        // The wait lets PetService settle before started services are cleared, so the next one
        // checked comes from the item.
        idleFor(100);
        shadowOf(app()).clearStartedServices();
        tap(main.findViewById(R.id.drinks));
        tap(popup().findViewById(R.id.coffee));
        // 2000 ms after a coffee, the drink sound has played once, the item is hidden,
        // itemAnimation is cleared and ProgressService is started again. Food takes longer, so
        // 15000 ms pass before eat is checked.
        idleFor(2000);
        assertEquals(1, timesPlayed(R.raw.drink));
        assertFalse(PetService.itemAnimation);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.item).getVisibility());
        nextStarted(ProgressService.class, true);

        idleFor(3000);
        tap(main.findViewById(R.id.food));
        tap(popup().findViewById(R.id.mosquito));
        idleFor(15000);
        assertEquals(1, timesPlayed(R.raw.eat));
        nextStarted(ProgressService.class, true);
    }

    @Test
    public void aNewOutfitRestartsThePetDrawnInIt() {
        MainActivity main = grown(4).get();
        PetService pet = startedPetService();
        tapCircle(main, R.id.circle2);
        tap(popup().findViewById(R.id.ribbon));
        // Within 5000 ms the old PetService stops itself, and a new one draws the stage three
        // ribbon image.
        idleFor(5000);
        assertTrue(shadowOf(pet).isStoppedBySelf());
        assertEquals(R.drawable.pet3_ribbon, shadowOf(petImage(startedPetService()).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theNeedsNotificationListsLowNeedsAndAlertsOnceUntilTheFifthTick() {
        hatch("Kiki");
        createdPetService();
        long now = System.currentTimeMillis();
        // trosioEnergyVreme and pocetakHunger are set so that the need lines read Sleepy and Very
        // hungry!, with the critical title and one urgent alert.
        prefs().edit().putLong("trosioEnergyVreme", 30240000L).putLong("pocetakHunger", now - 48960000L).apply();
        Notification notification = needsNotification();
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(new CharSequence[]{"Sleepy", "Very hungry!"}, lines);
        assertEquals(app().getString(R.string.titleCritical), notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals(1, timesPlayed(R.raw.urgent_alert));
        // A second tick with the same needs plays no further alert.
        needsNotification();
        assertEquals(1, timesPlayed(R.raw.urgent_alert));

        // Once PetService runs, the next tick alerts again. A tick four minutes later stays quiet,
        // and one at the fifth minute alerts once more.
        startedPetService();
        idleFor(100);
        needsNotification();
        assertEquals(2, timesPlayed(R.raw.urgent_alert));
        idleFor(4 * 60000);
        needsNotification();
        assertEquals(2, timesPlayed(R.raw.urgent_alert));
        idleFor(60000);
        needsNotification();
        assertEquals(3, timesPlayed(R.raw.urgent_alert));

        // With notifications turned off, both services still post their foreground notification.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertNotNull(needsNotification());
        assertNotNull(shadowOf(startedPetService()).getLastForegroundNotification());
    }

    @Test
    public void allNeedsMetAndTheStageFollowsTheAge() {
        hatch("Kiki");
        createdPetService();
        Notification notification = needsNotification();
        assertArrayEquals(new CharSequence[]{app().getString(R.string.allNeedsMet)}, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals(app().getString(R.string.titleFine), notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        // Each pair is an age in days and the stage expected for it. pocetakAge goes back that
        // many days plus one second so each boundary is just passed; 2 days, for example, gives
        // stage 2.
        int[][] stages = {{0, 1}, {2, 2}, {4, 3}, {7, 4}};
        for (int[] stage : stages) {
            prefs().edit().putLong("pocetakAge", System.currentTimeMillis() - stage[0] * 86400000L - 1000).apply();
            Robolectric.buildService(ProgressService.class).create();
            assertEquals(stage[1], prefs().getInt("stage", 0));
        }
    }

    @Test
    public void theAlarmStartsThePetWhenOverlaysAreAllowedAndItIsNotRunningAndCancellingStopsIt() {
        Alarm alarm = new Alarm();
        alarm.scheduleAlarm(app(), 900000);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // Without overlay permission, a fired alarm starts nothing.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        StartTest.idle();
        assertNull(shadowOf(app()).getNextStartedService());

        // With overlay permission the alarm starts PetService, but not once PetService is listed
        // as running.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        StartTest.idle();
        nextStarted(PetService.class, true);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), PetService.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        StartTest.idle();
        assertNull(shadowOf(app()).getNextStartedService());

        // Cancelling removes the alarm and stops PetService.
        alarm.cancelAlarm(app());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(PetService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
