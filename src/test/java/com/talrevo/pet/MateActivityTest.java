/*
 * Tests the mating links handled by MateActivity. A grown pet shares a request link, and the other
 * pet's phone opens it and either refuses or accepts by sharing an accepted link; opening that
 * answer starts the next generation. Links are opened as browsable view intents that must resolve
 * to MateActivity. The shared text is read from the intent inside the chooser that the first
 * button starts.
 */
package com.talrevo.pet;

import static com.talrevo.pet.StartTest.app;
import static com.talrevo.pet.StartTest.grown;
import static com.talrevo.pet.StartTest.hatch;
import static com.talrevo.pet.StartTest.message;
import static com.talrevo.pet.StartTest.nextStarted;
import static com.talrevo.pet.StartTest.popup;
import static com.talrevo.pet.StartTest.prefs;
import static com.talrevo.pet.StartTest.press;
import static com.talrevo.pet.StartTest.started;
import static com.talrevo.pet.StartTest.text;
import static com.talrevo.pet.StartTest.tap;
import static com.talrevo.pet.StartTest.tapCircle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MateActivityTest {

    //Opens a shared link as the phone does: the activity that the manifest lets open it
    private static MateActivity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Fails unless the package manager routes the link to MateActivity.
        assertEquals(MateActivity.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(MateActivity.class, intent).setup().get();
    }

    private static String title(MateActivity mate) {
        return text(mate.findViewById(R.id.mateTitle));
    }

    //What the first button shares
    private static String shared(MateActivity mate) {
        tap(mate.findViewById(R.id.mating1));
        // The first button starts a chooser; the text sits in its wrapped intent.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String ownLink(String type) {
        // This pet's own link: the type, then sifra, the escaped character and uniqueID, all read
        // from prefs.
        return "https://companion.example/" + type + prefs().getString("sifra", null) + "\u017E" + prefs().getString("uniqueID", null);
    }

    @Test
    public void aGrownPetInvitesAFriendWithALinkToShare() {
        MainActivity main = grown(7).get();
        tapCircle(main, R.id.circle2);
        tap(popup().findViewById(R.id.mate));
        MateActivity mate = started(MateActivity.class);
        assertEquals(app().getString(R.string.petActivity6), title(mate));
        // The request text ends with two line breaks.
        assertEquals("Kiki is looking for a mate: " + ownLink("request") + "\n\n", shared(mate));
    }

    @Test
    public void aFriendsRequestIsRefusedBelowStageFourAndAcceptedAtIt() {
        // A request from another pet with code 7654321 and id friend.
        String request = "https://companion.example/request7654321\u017Efriend";
        hatch("Kiki");
        // A freshly hatched pet refuses with petActivity5 and shares mateMsg5, and opening its own
        // request gives petActivity3.
        MateActivity mate = openLink(request);
        assertEquals(app().getString(R.string.petActivity5), title(mate));
        assertEquals(app().getString(R.string.mateMsg5, "Kiki"), shared(mate));
        assertEquals(app().getString(R.string.petActivity3), title(openLink(ownLink("request"))));

        // Cleared and regrown with grown(7), the pet accepts the same request. The reply link
        // carries the friend's code times 739, computed in int arithmetic. A code that is not a
        // number makes MateActivity finish at once.
        prefs().edit().clear().apply();
        grown(7);
        mate = openLink(request);
        assertEquals(app().getString(R.string.mateMsgAccept, "Kiki"), text(mate.findViewById(R.id.mateMsg)));
        assertEquals(app().getString(R.string.mateMsg2, "Kiki") + ownLink("accepted" + 7654321 * 739) + "\n\n", shared(mate));
        assertTrue(openLink(request.replace("7654321", "76x")).isFinishing());
    }

    @Test
    public void theFriendsAnswerStartsTheNextGeneration() {
        ActivityController<MainActivity> controller = grown(7);
        MainActivity main = controller.get();
        tap(main.findViewById(R.id.animatedCircle));
        // The menu is opened and the screen paused before the answer link arrives.
        controller.pause();
        String id = prefs().getString("uniqueID", null);
        int code = Integer.parseInt(prefs().getString("sifra", null));
        // The answer carries this pet's own sifra times 739, followed by the friend's code and id.
        MateActivity mate = openLink("https://companion.example/accepted" + code * 739 + "7654321\u017Efriend");
        assertEquals(app().getString(R.string.petActivity7), title(mate));
        // Confirming restarts the main screen, stops PetService and moves to generation 2, with
        // zivJe false and the same uniqueID.
        tap(mate.findViewById(R.id.mating1));
        nextStarted(MainActivity.class, false);
        assertEquals(PetService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(id, prefs().getString("uniqueID", null));
        assertEquals(2, prefs().getInt("generation", 0));
        assertFalse(prefs().getBoolean("zivJe", false));

        // Resuming asks for a new name under Generation 2; after naming, circle2 stays invisible
        // when the menu opens.
        controller.resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.enter_name), message(dialog));
        assertEquals("Generation 2", text(main.findViewById(R.id.genlabel)));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        tap(main.findViewById(R.id.animatedCircle));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.circle2).getVisibility());
    }
}
