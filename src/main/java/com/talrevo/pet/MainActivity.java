/*
 * Runs the main pet screen: four stat bars and a status line come from static fields of PetService
 * and ProgressService, and popups let the user spend limited drinks, food and cleaning items. Each
 * item count is derived from the pet's age and a counter in the "preferences" SharedPreferences
 * file, read through prefs and written through one shared editor. onResume first checks the
 * overlay and notification permissions, then starts PetService if needed, then shows the new-game
 * dialog (stored stage 0) or the death dialog (zivJe false). Item clicks set PetService flags and
 * static fields, and a rewarded ad adds time to pocetakFun.
 */
package com.talrevo.pet;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/**
 * Serves as the click listener for the category buttons and for every view in the popups it
 * inflates, so all taps end up in the single onClick dispatcher; it is also the reward listener
 * passed to RewardedAd.show.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, OnUserEarnedRewardListener {
    /**
     * Stat bars filled in onResume through setBarProgress; loadingBar is looked up only when the
     * rewarded-ad dialog is shown.
     */
    private ProgressBar sleepBar, funBar, hygieneBar, energyBar, loadingBar;
    private TextView statusText, ageText, nameLabel;
    /**
     * Item buttons in the shop popups; they are assigned only when the matching popup is inflated,
     * so each one refers to the most recently shown popup.
     */
    private LinearLayout coffeeButton, guaranaButton, komarcButton, muvaButton, crvaButton, papirButton, pranjaButton, kupanjaButton;
    /**
     * Remaining uses of each item, computed when its popup opens and decremented in onClick; the
     * stored counter is rebuilt from them so a reopened popup shows the same number.
     */
    private int coffeeCount, guaranaCount, komaracCount, muvaCount, crvaCount, papirCount, pranjaCount, kupanjaCount;
    /**
     * Labels that show the counts above; they are greyed out together with the button once a count
     * drops below 1.
     */
    private TextView coffeeText, guaranaText, komarcText, muvaText, crvaText, papirText, pranjaText, kupanjaText;
    /**
     * Labels in the sound and vibration popup, assigned only in the settingsdialog branch of
     * showPopupWindow and then used by the toggle branches of onClick.
     */
    private TextView vibrationLabel, petsSoundLabel, clickSoundLabel, gameSoundLabel;

    /**
     * leftItem, topItem and rightItem are the three items that toggleItemAnimation spreads out and
     * collapses; the four icon fields belong to the settingsdialog popup.
     */
    public ImageView petView, sleepOverlay, leftItem, topItem, rightItem, vibrationIcon, petsSoundIcon, clickSoundIcon, gameSoundIcon;
    /**
     * Used to schedule a delayed alarm when the pet is put to sleep and to cancel it when the user
     * exits from the death dialog.
     */
    private final Alarm alarm = new Alarm();
    /**
     * True while the three items are spread out; toggleItemAnimation reads it to choose its
     * direction and onPause resets it after collapsing them.
     */
    boolean isExpanded;
    /**
     * Set once the rewarded ad has loaded, so a later load failure callback leaves the loading
     * dialog alone.
     */
    boolean isRewardLoaded = false;
    /**
     * Static so the current name is available outside this activity; it is read from prefs in
     * onResume and replaced when a new game starts with a non-empty name.
     */
    public static String petName;
    /**
     * Kept in fields so onPause can dismiss whichever of the first three is still showing;
     * onResume shows them again when its checks still call for them.
     */
    private AlertDialog deathDialog, nameDialog, overlayDialog, loadingDialog;
    /**
     * Holds only the latest popup; showPopupWindow replaces it on every call, and back presses and
     * focus changes dismiss it.
     */
    private PopupWindow shopPopup;
    private SharedPreferences prefs;
    /**
     * A single editor shared by every method; each write path ends with apply, so changes are
     * committed asynchronously.
     */
    private SharedPreferences.Editor prefsEditor;
    private EditText nameInput;
    private FrameLayout adFrame;
    private RewardedAd rewardedAd = null;
    /**
     * outfitName is the suffix stored under "odelo" ("" when none); uniqueId is a random id that
     * survives resets of the preferences.
     */
    private String outfitName, uniqueId;
    /**
     * Static references to views of this layout so code outside the activity can reach them; they
     * are reassigned on each onCreate.
     */
    public static ImageView itemImage, fadeImage, cloudImage;
    /**
     * Height of the ad frame in pixels, refreshed whenever the window focus changes.
     */
    public static int frameHeight;
    /**
     * Set by item clicks to a pair of a raw sound resource id and a number, alongside
     * PetService.itemAnimation.
     */
    public static int[] animationParams;
    /**
     * Screen position of itemImage, with anchorY measured below the status bar; both are refreshed
     * in onWindowFocusChanged.
     */
    public static float anchorX, anchorY;
    /**
     * True between onStart/onResume and the next onPause, onStop or onDestroy; putting the pet to
     * sleep clears it early.
     */
    public static boolean isForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All state of the game lives in this one private preferences file, and the editor is
        // created once here for reuse.
        prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The layout has to be set before any findViewById below, otherwise each lookup returns
        // null.
        setContentView(R.layout.activity_main);

        sleepBar = findViewById(R.id.sleepBar);
        funBar = findViewById(R.id.funBar);
        hygieneBar = findViewById(R.id.hygieneBar);
        energyBar = findViewById(R.id.energyBar);
        nameLabel = findViewById(R.id.name);
        statusText = findViewById(R.id.status);
        ageText = findViewById(R.id.age);
        // The four category buttons open the drinks, food, games and clean popups through onClick.
        findViewById(R.id.drinks).setOnClickListener(this);
        findViewById(R.id.food).setOnClickListener(this);
        findViewById(R.id.games).setOnClickListener(this);
        findViewById(R.id.clean).setOnClickListener(this);
        itemImage = findViewById(R.id.item);
        petView = findViewById(R.id.pet);
        sleepOverlay = findViewById(R.id.overlay);
        fadeImage = findViewById(R.id.fadeImage);
        cloudImage = findViewById(R.id.animatedCircle);
        leftItem = findViewById(R.id.circle1);
        topItem = findViewById(R.id.circle2);
        rightItem = findViewById(R.id.circle3);

        // The cloud image keeps swinging on its X axis for as long as the activity lives.
        startRotation(cloudImage);

        adFrame = findViewById(R.id.adFrame);
        // fadeImage starts fully transparent.
        fadeImage.setAlpha(0f);

        // Ad setup happens here once per activity instance; the banner is added only after the SDK
        // reports that initialization is complete.
        initAdsSdk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isForeground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;

        // Open dialogs are dismissed on pause; onResume decides again which dialog to show, which
        // keeps the same dialog from being stacked twice.
        if (deathDialog != null && deathDialog.isShowing()) deathDialog.dismiss();
        if (nameDialog != null && nameDialog.isShowing()) nameDialog.dismiss();
        if (overlayDialog != null && overlayDialog.isShowing()) overlayDialog.dismiss();

        // Collapses the three items to half size, back at their origin, turned away and invisible
        // over 1.5 seconds, the same end state as a collapse in toggleItemAnimation.
        leftItem.animate().setDuration(1500)
                .scaleX(0.5f)
                .scaleY(0.5f)
                .translationX(0)
                .translationY(0)
                .rotationY(-30f)
                .alpha(0f);

        topItem.animate().setDuration(1500)
                .scaleX(0.5f)
                .scaleY(0.5f)
                .translationY(0)
                .rotationY(-30f)
                .alpha(0f);

        rightItem.animate().setDuration(1500)
                .scaleX(0.5f)
                .scaleY(0.5f)
                .translationX(0)
                .translationY(0)
                .rotationY(-30f)
                .alpha(0f);

        // The items are collapsed now, so the next toggle has to expand them.
        isExpanded = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without overlay permission, or notification permission on Android 13 and later, the
        // method stops here after showing the request dialog, so neither the service nor the
        // screen is updated until a later resume passes.
        if (!checkPermissions()) return;

        // PetService is started only when it is not found among the running services; from Android
        // 8 it has to be started as a foreground service.
        if (!isServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), PetService.class));
            } else {
                startService(new Intent(getApplicationContext(), PetService.class));
            }
        }

        isForeground = true;
        // The age label shows PetService.stage, which other code keeps up to date.
        ageText.setText(getString(R.string.age, PetService.stage));

        // The generation label stays as in the layout for the first generation and is filled only
        // from generation 2 on.
        int generation = prefs.getInt("generation", 1);
        if (generation > 1)
            ((TextView) findViewById(R.id.genlabel)).setText(getString(R.string.generation, generation));

        outfitName = prefs.getString("odelo", "");

        // Builds the drawable name from stage and outfit suffix, e.g. stage 2 with "_hat" looks up
        // "pet2_hat"; getIdentifier returns 0 when no such drawable exists, and the guard then
        // keeps the current image.
        int stageId = getResources().getIdentifier("pet" + PetService.stage + outfitName, "drawable", getPackageName());
        if (stageId != 0) petView.setImageResource(stageId);

        // The sleep overlay shown when the pet is put to sleep is hidden again on every resume.
        sleepOverlay.setVisibility(View.GONE);
        petName = prefs.getString("name", "Pet");
        nameLabel.setText(petName);

        statusText.setText(ProgressService.ageText);

        // The bars take their values from ProgressService: sleepBar shows energy, funBar fun,
        // hygieneBar hygiene and energyBar hunger.
        setBarProgress(sleepBar, ProgressService.energy);
        setBarProgress(funBar, ProgressService.fun);
        setBarProgress(hygieneBar, ProgressService.hygiene);
        setBarProgress(energyBar, ProgressService.hunger);

        // A stored stage of 0, which is also the result after prefs have been cleared, means no
        // pet exists yet, so the screen shows the start image with empty bars and asks for a name.
        if (prefs.getInt("stage", 0) == 0) {
            ageText.setText(getString(R.string.age, 0));
            petView.setImageResource(R.drawable.start);
            statusText.setText(null);
            setBarProgress(sleepBar, 0);
            setBarProgress(funBar, 0);
            setBarProgress(hygieneBar, 0);
            setBarProgress(energyBar, 0);
            showNameDialog();
        } else {
            // With a pet present, a missing or false zivJe flag means the pet has died, so the
            // restart-or-exit dialog is shown.
            if (!prefs.getBoolean("zivJe", false)) {
                showDeathDialog();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;
        // Passing 0 for both animations turns off the transition animation when the activity
        // starts.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int[] coords = new int[2];

        itemImage.getLocationOnScreen(coords);
        anchorX = coords[0];
        // getLocationOnScreen counts from the top of the screen; subtracting the top of the
        // visible window frame gives a y relative to the area below the status bar.
        anchorY = coords[1] - getStatusBarHeight();

        // The ad frame has its final height only after layout, which is why it is measured here
        // and not in onCreate.
        frameHeight = adFrame.getHeight();

        // Any focus change, such as a dialog or another activity coming up, closes an open shop
        // popup.
        if (shopPopup != null && shopPopup.isShowing())
            shopPopup.dismiss();
    }

    /**
     * Sets the progress and colours the bar by value: below 20 red, 20 to 49 orange, 50 and above
     * green; for example 19 is red and 50 is green.
     */
    public void setBarProgress(ProgressBar bar, int value) {
        bar.setProgress(value);

        if (value < 20)
            bar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
        else if (value < 50)
            bar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
        else
            bar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
    }

    /**
     * Shows the non-cancelable new-game dialog; both buttons go to onNewGameDialogClick, which
     * looks at the button id.
     */
    public void showNameDialog() {
        DialogInterface.OnClickListener listener = this::onNewGameDialogClick;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_title, null);
        TextView titleView = dialogView.findViewById(R.id.titleText);
        titleView.setText(R.string.new_game);

        builder.setCustomTitle(dialogView)
                .setCancelable(false)
                .setMessage(R.string.enter_name)
                .setPositiveButton(R.string.restart, listener)
                .setNegativeButton(R.string.exit, listener);

        // builder.show creates and shows the dialog in one step, and the dialog's views can only
        // be looked up after that.
        nameDialog = builder.show();
        // The name field is part of the dialog's window, found through the dialog, and is hidden
        // unless made visible here.
        nameInput = nameDialog.findViewById(R.id.nameInput);
        nameInput.setVisibility(View.VISIBLE);

        nameInput.requestFocus();
        // These window flags keep the soft keyboard from attaching to the dialog; clearing them
        // lets the name field take text input.
        Objects.requireNonNull(nameDialog.getWindow()).clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Asks for the keyboard to be shown as soon as the dialog window gets focus.
        nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Handles both buttons of the new-game dialog: the negative one stops PetService and closes
     * the screen, the positive one stores a fresh pet at stage 1 and starts the service.
     */
    private void onNewGameDialogClick(DialogInterface dialogInterface, int button) {
        playClickSound(R.raw.click);

        // These two keys are removed before the button is checked, so exiting also clears them.
        prefsEditor.remove("trosioEnergyVreme");
        prefsEditor.remove("krajEnergy");
        prefsEditor.apply();

        if (button == DialogInterface.BUTTON_NEGATIVE) {
            stopService(new Intent(this, PetService.class));
            finish();
        } else if (button == DialogInterface.BUTTON_POSITIVE) {
            // Stage 1 is written to the static field first so the service and onResume see it at
            // once.
            PetService.stage = 1;
            // nextInt(99000000) gives 0 to 98999999, so the stored sifra code lies between 1000000
            // and 99999999.
            String petCode = String.valueOf(new Random().nextInt(99000000) + 1000000);

            // An empty field keeps the name already stored, which defaults to "Pet" in onResume.
            if (!nameInput.getText().toString().isEmpty()) {
                petName = nameInput.getText().toString();
                prefsEditor.putString("name", petName);
            }

            prefsEditor.putBoolean("zivJe", true);
            prefsEditor.putInt("stage", PetService.stage);
            prefsEditor.putString("sifra", petCode);

            // The unique id is created once and then reused across new games and resets.
            uniqueId = prefs.getString("uniqueID", null);

            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                prefsEditor.putString("uniqueID", uniqueId);
            }

            // Everything is written before the service starts, so the new values are in the
            // preferences by the time it runs.
            prefsEditor.apply();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, PetService.class));
            } else {
                startService(new Intent(this, PetService.class));
            }
        }
    }

    /**
     * A plain titleless dialog whose buttons send feedback, open the store listing, share the app,
     * close the dialog or show the privacy policy; the first three also close it themselves.
     */
    public void showSettingsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.feedback_button).setOnClickListener(v -> sendFeedbackEmail(dialog, v));

        ((TextView) dialog.findViewById(R.id.section_label)).setText(getResources().getString(R.string.divider));

        dialog.findViewById(R.id.updateButton).setOnClickListener(v -> openStoreListing(dialog, v));

        dialog.findViewById(R.id.share_button).setOnClickListener(v -> shareApp(dialog, v));

        dialog.findViewById(R.id.cancel_button).setOnClickListener(v -> dismissDialogView(dialog, v));

        dialog.findViewById(R.id.privacy_policy).setOnClickListener(this::onPrivacyClick);

        dialog.show();
    }

    public void showDeathDialog() {
        // The death sound goes through playClickSound, so it plays only when the game_sound
        // setting is on.
        playClickSound(R.raw.death);

        DialogInterface.OnClickListener listener = this::onResetDialogClick;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_title, null);
        TextView titleView = dialogView.findViewById(R.id.titleText);

        titleView.setText(R.string.reset);

        // The message is formatted with the current petName; the dialog can only be closed through
        // its two buttons.
        builder.setCustomTitle(dialogView)
                .setCancelable(false)
                .setMessage(getString(R.string.died, petName))
                .setPositiveButton(R.string.restart, listener)
                .setNegativeButton(R.string.exit, listener);

        deathDialog = builder.show();
    }

    /**
     * Exit cancels the pending alarm and closes the screen; restart wipes all stored game state
     * apart from the unique id and rebuilds the activity.
     */
    private void onResetDialogClick(DialogInterface dialogInterface, int button) {
        playClickSound(R.raw.click);

        if (button == DialogInterface.BUTTON_NEGATIVE) {
            alarm.cancelAlarm(getApplicationContext());
            finish();
        } else if (button == DialogInterface.BUTTON_POSITIVE) {
            // Keep the stored id when no new game was started in this session
            if (uniqueId == null) uniqueId = prefs.getString("uniqueID", null);
            // Clearing every key sets the stored stage back to 0, so onResume of the recreated
            // activity shows the name dialog; for example, after a reset the generation label also
            // falls back to the first-generation case.
            prefsEditor.clear();
            prefsEditor.putString("uniqueID", uniqueId);
            prefsEditor.apply();
            // recreate runs the full lifecycle again, including onCreate and onResume, using the
            // just-cleared preferences.
            recreate();
        }
    }

    /**
     * Each call creates its own MediaPlayer, so several sounds can overlap; each player is
     * released when its sound completes.
     */
    private void playSound(int id) {
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), id);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
    }

    /**
     * && binds tighter than ||, so this reads as (click sound on and id is the click sound) or
     * (game sound on and id is any other sound); with click_sound off and game_sound on, the click
     * stays silent while the death sound still plays.
     */
    void playClickSound(int id) {
        if (prefs.getBoolean("click_sound", true)
                && id == R.raw.click
                || prefs.getBoolean("game_sound", true)
                && id != R.raw.click) {
            // Posting with zero delay queues playback on the main thread instead of starting it
            // inside the current call.
            new Handler(Looper.getMainLooper()).postDelayed(() -> playSound(id), 0);
        }
    }

    /**
     * Back first closes an open shop popup and only leaves the activity when no popup is showing.
     */
    @Override
    public void onBackPressed() {
        if (shopPopup != null && shopPopup.isShowing()) {
            shopPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Flips between the spread and the collapsed layout of the three items; the spread layout also
     * restarts their swinging animation.
     */
    void toggleItemAnimation() {
        if (!isExpanded) {
            isExpanded = true;
            startRotation(leftItem);
            startRotation(topItem);
            startRotation(rightItem);

            // The distances come from the left item's height, e.g. a height of 100 px sends the
            // left item to (-150, -150), the top item to (0, -200) and the right item to (150,
            // -150).
            final int size = leftItem.getHeight();

            leftItem.animate().setDuration(1000)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationX(-size * 1.5f)
                    .translationY(-size * 1.5f)
                    .rotationY(0)
                    .alpha(1f);

            topItem.animate().setDuration(1000)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationY(-size * 2)
                    .rotationY(0)
                    .alpha(1f);

            rightItem.animate().setDuration(1000)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationX(size * 1.5f)
                    .translationY(-size * 1.5f)
                    .rotationY(0)
                    .alpha(1f);

            // The top item is shown only from stage 3 on; below that it stays invisible but still
            // animates.
            topItem.setVisibility(PetService.stage > 2 ? View.VISIBLE : View.INVISIBLE);
        } else {
            isExpanded = false;

            // Collapse uses the same target values as onPause but with a 1 second duration.
            leftItem.animate().setDuration(1000)
                    .scaleX(0.5f)
                    .scaleY(0.5f)
                    .translationX(0)
                    .translationY(0)
                    .rotationY(-30f)
                    .alpha(0f);

            topItem.animate().setDuration(1000)
                    .scaleX(0.5f)
                    .scaleY(0.5f)
                    .translationY(0)
                    .rotationY(-30f)
                    .alpha(0f);

            rightItem.animate().setDuration(1000)
                    .scaleX(0.5f)
                    .scaleY(0.5f)
                    .translationX(0)
                    .translationY(0)
                    .rotationY(-30f)
                    .alpha(0f);
        }
    }

    /**
     * Swings the view on its X axis to 20 degrees and back, 3 seconds each way, without end; every
     * call starts another animator on the same view.
     */
    void startRotation(ImageView view) {
        ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotationX", 20f);
        rotation.setRepeatMode(ValueAnimator.REVERSE);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setDuration(3000);
        rotation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotation.start();
    }

    /**
     * Inflates the given popup layout, shows it, and then wires the layout's buttons and counts
     * according to which layout it is.
     */
    private void showPopupWindow(Activity context, int layoutResId, Point pos) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = null;
        if (inflater != null) {
            popupView = inflater.inflate(layoutResId, null);
        }

        // A new PopupWindow is built on every call, and the shopPopup field now points to it.
        shopPopup = new PopupWindow(context);
        shopPopup.setContentView(popupView);
        shopPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        shopPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        shopPopup.setOutsideTouchable(true);

        // A background drawable is set so the popup can be closed by a touch outside it.
        shopPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Converts 26 dp to pixels with the density from PetService, e.g. density 3 gives 78 px
        // below the tapped view.
        int popupOffset = (int) (26 * PetService.density);

        // The outfit and settingsdialog popups are centred; the item popups open at the tapped
        // view's screen position, shifted down by the offset.
        if (layoutResId == R.layout.outfitpopup || layoutResId == R.layout.settingsdialog) {
            shopPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        } else {
            shopPopup.showAtLocation(popupView, Gravity.NO_GRAVITY,
                    pos.x,
                    pos.y + popupOffset);
        }

        // Each item count is the number of whole periods in the pet's age minus a stored counter
        // whose default sets the starting stock.
        if (layoutResId == R.layout.drinkspopup) {
            coffeeButton = popupView.findViewById(R.id.coffee);
            coffeeButton.setOnClickListener(this);
            coffeeText = popupView.findViewById(R.id.coffeeAmount);
            // Coffee comes back every 21600000 ms, six hours; at an age of 13 hours 46800000 /
            // 21600000 = 2, and 2 - (-5) gives 7 coffees.
            coffeeCount = (int) (ProgressService.ageMillis / 21600000L - prefs.getInt("popioKafa", -5));

            coffeeText.setText(getString(R.string.coffee, coffeeCount));

            // A count below 1, which includes negative values, greys the label and makes the
            // button unclickable.
            if (coffeeCount < 1) {
                coffeeText.setTextColor(Color.DKGRAY);
                coffeeButton.setClickable(false);
            }

            guaranaButton = popupView.findViewById(R.id.guarana);
            guaranaButton.setOnClickListener(this);
            guaranaText = popupView.findViewById(R.id.guaranaAmount);
            // Guarana comes back every twelve hours with a default counter of 3, so at 48 hours 4
            // - 3 leaves 1.
            guaranaCount = (int) (ProgressService.ageMillis / 43200000L - prefs.getInt("popioGuarana", 3));
            guaranaText.setText(getString(R.string.guarana, guaranaCount));

            if (guaranaCount < 1) {
                guaranaText.setTextColor(Color.DKGRAY);
                guaranaButton.setClickable(false);
            }

            // Guarana is shown only from stage 2 on.
            if (PetService.stage > 1)
                guaranaButton.setVisibility(View.VISIBLE);

            // The sleep button always gets a listener; it has no count and no limit.
            popupView.findViewById(R.id.clearSleepDebt).setOnClickListener(this);
        } else if (layoutResId == R.layout.foodpopup) {
            komarcButton = popupView.findViewById(R.id.mosquito);
            komarcButton.setOnClickListener(this);
            komarcText = popupView.findViewById(R.id.mosquitoAmount);
            // Mosquitoes come back every two hours, starting with 10 at age 0 because of the
            // default of -10.
            komaracCount = (int) (ProgressService.ageMillis / 7200000L - prefs.getInt("pojeoKomaraca", -10));
            komarcText.setText(getString(R.string.mosquito, komaracCount));

            if (komaracCount < 1) {
                komarcText.setTextColor(Color.DKGRAY);
                komarcButton.setClickable(false);
            }

            muvaButton = popupView.findViewById(R.id.fly);
            muvaButton.setOnClickListener(this);
            muvaText = popupView.findViewById(R.id.flyAmount);
            muvaCount = (int) (ProgressService.ageMillis / 21600000L - prefs.getInt("pojeoMuva", -3));
            muvaText.setText(getString(R.string.fly, muvaCount));

            if (muvaCount < 1) {
                muvaText.setTextColor(Color.DKGRAY);
                muvaButton.setClickable(false);
            }

            crvaButton = popupView.findViewById(R.id.fish);
            crvaButton.setOnClickListener(this);
            crvaText = popupView.findViewById(R.id.fishAmount);
            // Fish come back every twelve hours with a default of 1, so the first one is available
            // at 24 hours: 2 - 1 = 1.
            crvaCount = (int) (ProgressService.ageMillis / 43200000L - prefs.getInt("pojeoCrva", 1));
            crvaText.setText(getString(R.string.fish, crvaCount));

            if (crvaCount < 1) {
                crvaText.setTextColor(Color.DKGRAY);
                crvaButton.setClickable(false);
            }

            // Fish are shown only from stage 2 on, like guarana and the bath.
            if (PetService.stage > 1)
                crvaButton.setVisibility(View.VISIBLE);
        } else if (layoutResId == R.layout.gamepopup) {
            popupView.findViewById(R.id.ttt).setOnClickListener(this);
            LinearLayout find = popupView.findViewById(R.id.find);
            find.setOnClickListener(this);
            // The find game is shown only from stage 2 on; tic-tac-toe and the rock-paper-scissors
            // button are always present.
            if (PetService.stage > 1)
                find.setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.rock_paper_scissors).setOnClickListener(this);
        } else if (layoutResId == R.layout.cleanpopup) {
            papirButton = popupView.findViewById(R.id.papir);
            papirButton.setOnClickListener(this);
            papirText = popupView.findViewById(R.id.paperAmount);
            // Paper follows the same scheme as the mosquito: every two hours, starting with 10.
            papirCount = (int) (ProgressService.ageMillis / 7200000L - prefs.getInt("potrosioPapira", -10));
            papirText.setText(getString(R.string.paper_towels, papirCount));

            if (papirCount < 1) {
                papirText.setTextColor(Color.DKGRAY);
                papirButton.setClickable(false);
            }

            pranjaButton = popupView.findViewById(R.id.sopa);
            pranjaButton.setOnClickListener(this);
            pranjaText = popupView.findViewById(R.id.soapAmount);
            pranjaCount = (int) (ProgressService.ageMillis / 21600000L - prefs.getInt("potrosioPranja", -3));
            pranjaText.setText(getString(R.string.soap, pranjaCount));

            if (pranjaCount < 1) {
                pranjaText.setTextColor(Color.DKGRAY);
                pranjaButton.setClickable(false);
            }

            kupanjaButton = popupView.findViewById(R.id.bath);
            kupanjaButton.setOnClickListener(this);
            kupanjaText = popupView.findViewById(R.id.bathAmount);
            // Bath follows the same scheme as the fish: every twelve hours, with a default counter
            // of 1.
            kupanjaCount = (int) (ProgressService.ageMillis / 43200000L - prefs.getInt("potrosioKupanja", 1));
            kupanjaText.setText(getString(R.string.bath, kupanjaCount));

            if (kupanjaCount < 1) {
                kupanjaText.setTextColor(Color.DKGRAY);
                kupanjaButton.setClickable(false);
            }

            if (PetService.stage > 1)
                kupanjaButton.setVisibility(View.VISIBLE);
        } else if (layoutResId == R.layout.settingsdialog) {
            View vib = popupView.findViewById(R.id.vibration_button);
            vib.setOnClickListener(this);
            View sound = popupView.findViewById(R.id.pets_sound_button);
            sound.setOnClickListener(this);
            View click = popupView.findViewById(R.id.click_button);
            click.setOnClickListener(this);
            View game = popupView.findViewById(R.id.game_sound_button);
            game.setOnClickListener(this);
            vibrationIcon = popupView.findViewById(R.id.vibration_icon);
            petsSoundIcon = popupView.findViewById(R.id.pets_sound_icon);
            clickSoundIcon = popupView.findViewById(R.id.click_icon);
            gameSoundIcon = popupView.findViewById(R.id.game_sound_icon);
            vibrationLabel = popupView.findViewById(R.id.vibration);
            if (!prefs.getBoolean("vibracija", true)) {
                vibrationLabel.setTextColor(Color.DKGRAY);
                vibrationIcon.setImageResource(R.drawable.volume_off);
            }

            petsSoundLabel = popupView.findViewById(R.id.pets_sound);

            if (!prefs.getBoolean("pets_sound", true)) {
                petsSoundLabel.setTextColor(Color.DKGRAY);
                petsSoundIcon.setImageResource(R.drawable.volume_off);
            }

            clickSoundLabel = popupView.findViewById(R.id.click);

            if (!prefs.getBoolean("click_sound", true)) {
                clickSoundLabel.setTextColor(Color.DKGRAY);
                clickSoundIcon.setImageResource(R.drawable.volume_off);
            }

            gameSoundLabel = popupView.findViewById(R.id.game_sound);

            if (!prefs.getBoolean("game_sound", true)) {
                gameSoundLabel.setTextColor(Color.DKGRAY);
                gameSoundIcon.setImageResource(R.drawable.volume_off);
            }
        } else if (layoutResId == R.layout.outfitpopup) {
            // The outfit suffix is read again here so the toggles in onClick compare against the
            // value stored right now.
            outfitName = prefs.getString("odelo", "");
            popupView.findViewById(R.id.ribbon).setOnClickListener(this);
            popupView.findViewById(R.id.hat).setOnClickListener(this);
            popupView.findViewById(R.id.shorts).setOnClickListener(this);
            popupView.findViewById(R.id.ninja).setOnClickListener(this);
            popupView.findViewById(R.id.shirt).setOnClickListener(this);
            popupView.findViewById(R.id.ears).setOnClickListener(this);

            // Tattoos and the mate button appear and get listeners only at stage 4.
            if (PetService.stage == 4) {
                popupView.findViewById(R.id.tattoos).setVisibility(View.VISIBLE);
                popupView.findViewById(R.id.tattoos).setOnClickListener(this);
                popupView.findViewById(R.id.mate).setVisibility(View.VISIBLE);
                popupView.findViewById(R.id.mate).setOnClickListener(this);
            }
        }
    }

    /**
     * Starts loading a rewarded ad and shows a dialog whose positive button stays disabled until
     * the ad has loaded.
     */
    public void showLoadingDialog() {
        // The flag is cleared before loading, so a failure callback from this load may update the
        // dialog.
        isRewardLoaded = false;
        // The load callbacks use loadingDialog and loadingBar, which are assigned a few lines
        // below in this same method.
        loadRewardedAd();

        DialogInterface.OnClickListener listener = this::onRewardDialogClick;

        View dialogView = View.inflate(getApplicationContext(), R.layout.dialog_title, null);
        TextView titleView = dialogView.findViewById(R.id.titleText);

        titleView.setText(R.string.daily_snacks);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(dialogView)
                .setMessage(getString(R.string.reward_message, petName))
                .setPositiveButton(R.string.restart, listener)
                .setNegativeButton(R.string.exit, listener);

        // The dialog is created and shown before getButton is used, because its buttons exist only
        // after that.
        loadingDialog = builder.create();
        loadingDialog.show();

        // The progress bar sits inside the dialog's window and is revealed while the ad loads.
        loadingBar = loadingDialog.findViewById(R.id.loadingBar);
        loadingBar.setVisibility(View.VISIBLE);

        loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GRAY);
    }

    /**
     * Only the positive button does anything here, and it is enabled only after onAdLoaded has set
     * rewardedAd; the negative button just lets the dialog close.
     */
    private void onRewardDialogClick(DialogInterface dialogInterface, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            // This activity is passed as the reward listener, so a completed view ends in
            // onUserEarnedReward.
            rewardedAd.show(MainActivity.this, this);
        }
    }

    /**
     * Static dismiss handler used by the OK button of the privacy dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int button) {
        dialogInterface.dismiss();
    }

    /**
     * One non-cancelable dialog for both missing permissions; the flag picks the message and what
     * the grant button does.
     */
    public void showOverlayPermissionDialog(boolean overlayPermission) {
        DialogInterface.OnClickListener listener =
                (dialogInterface, button) ->
                        onOverlayPermissionClick(overlayPermission, dialogInterface, button);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_title, null);
        TextView titleView = dialogView.findViewById(R.id.titleText);

        titleView.setText(R.string.attention);

        String dialogMessage = overlayPermission ? getString(R.string.draw_over) : getString(R.string.notify);

        builder.setCustomTitle(dialogView)
                .setCancelable(false)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.grant, listener);

        overlayDialog = builder.show();
    }

    private void onOverlayPermissionClick(boolean overlayPermission, DialogInterface dialogInterface, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            if (overlayPermission) {
                // Opens the system screen where overlay drawing can be allowed for this package,
                // passing 1977 as the request code.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), 1977);
            } else {
                // The notification permission can only be requested at runtime from Android 13 on;
                // below that the grant button closes the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Returns the top of the window's visible frame, which is the height taken by the status bar
     * when one is shown.
     */
    public int getStatusBarHeight() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Central click handler: category buttons open popups, item buttons spend items and update
     * state, and the remaining ids toggle settings, change the outfit or start other screens.
     */
    @Override
    public void onClick(View v) {
        // The tapped view's screen position becomes the anchor for any popup opened below.
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        Point clickPoint = new Point();
        clickPoint.x = location[0];
        clickPoint.y = location[1];

        int id = v.getId();

        if (id == R.id.drinks) {
            playClickSound(R.raw.click);
            showPopupWindow(MainActivity.this, R.layout.drinkspopup, clickPoint);
        } else if (id == R.id.coffee) {
            playClickSound(R.raw.click);
            PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.drink, 800};
            itemImage.setImageResource(R.drawable.coffee);
            itemImage.setVisibility(View.VISIBLE);
            // Coffee moves ProgressService.energyTime back by 1800000 ms, thirty minutes; guarana
            // below moves it back by two hours.
            ProgressService.energyTime -= 1800000;
            PetService.statsChanged = true;

            coffeeCount--;
            coffeeText.setText(getString(R.string.coffee, coffeeCount));

            if (coffeeCount < 1) {
                coffeeText.setTextColor(Color.DKGRAY);
                coffeeButton.setClickable(false);
            }

            // The counter is rebuilt so the formula returns the new count, e.g. at age 13 h with 6
            // left it stores 2 - 6 = -4, and reopening gives 2 - (-4) = 6 until the age reaches 24
            // h, where it gives 8.
            prefsEditor.putInt("popioKafa", (int) (ProgressService.ageMillis / 21600000L) - coffeeCount).apply();
        } else if (id == R.id.guarana) {
            playClickSound(R.raw.click);
            PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.drink, 800};
            itemImage.setImageResource(R.drawable.guarana);
            itemImage.setVisibility(View.VISIBLE);
            ProgressService.energyTime -= 7200000;
            PetService.statsChanged = true;

            guaranaCount--;
            guaranaText.setText(getString(R.string.guarana, guaranaCount));

            if (guaranaCount < 1) {
                guaranaText.setTextColor(Color.DKGRAY);
                guaranaButton.setClickable(false);
            }

            prefsEditor.putInt("popioGuarana", (int) (ProgressService.ageMillis / 43200000L) - guaranaCount).apply();
        } else if (id == R.id.clearSleepDebt) {
            sleepOverlay.setVisibility(View.VISIBLE);
            PetService.exitRequested = true;
            isForeground = false;

            shopPopup.dismiss();

            // The activity finishes after 2 seconds, which leaves time for the overlay to show.
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
            // The alarm is set 3 * 60 * 60 * 1000 = 10800000 ms, three hours, ahead.
            alarm.scheduleAlarm(getApplicationContext(), 3 * 60 * 60 * 1000);
            playClickSound(R.raw.moo);
        } else if (id == R.id.food) {
            playClickSound(R.raw.click);
            showPopupWindow(MainActivity.this, R.layout.foodpopup, clickPoint);
        } else if (id == R.id.mosquito) {
            playClickSound(R.raw.click);
            PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.eat, 500};
            itemImage.setImageResource(R.drawable.mosquito);
            itemImage.setVisibility(View.VISIBLE);
            PetService.statsChanged = true;

            komaracCount--;
            komarcText.setText(getString(R.string.mosquito, komaracCount));

            if (komaracCount < 1) {
                komarcText.setTextColor(Color.DKGRAY);
                komarcButton.setClickable(false);
            }

            prefsEditor.putInt("pojeoKomaraca", (int) (ProgressService.ageMillis / 7200000L) - komaracCount);
            // Moves the stored pocetakHunger time 30 minutes later, or sets it to now plus 30
            // minutes if it was never stored; the fly adds two hours and the fish six.
            prefsEditor.putLong("pocetakHunger", prefs.getLong("pocetakHunger", System.currentTimeMillis()) + 1800000);
            prefsEditor.apply();
        } else if (id == R.id.fly) {
            playClickSound(R.raw.click);
            PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.eat, 500};
            itemImage.setImageResource(R.drawable.fly);
            itemImage.setVisibility(View.VISIBLE);
            PetService.statsChanged = true;

            muvaCount--;
            muvaText.setText(getString(R.string.fly, muvaCount));

            if (muvaCount < 1) {
                muvaText.setTextColor(Color.DKGRAY);
                muvaButton.setClickable(false);
            }

            prefsEditor.putInt("pojeoMuva", (int) (ProgressService.ageMillis / 21600000L) - muvaCount);
            prefsEditor.putLong("pocetakHunger", prefs.getLong("pocetakHunger", System.currentTimeMillis()) + 7200000);
            prefsEditor.apply();
        } else if (id == R.id.fish) {
            playClickSound(R.raw.click);
            PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.eat, 500};
            itemImage.setImageResource(R.drawable.fish);
            itemImage.setVisibility(View.VISIBLE);
            PetService.statsChanged = true;

            crvaCount--;
            crvaText.setText(getString(R.string.fish, crvaCount));

            if (crvaCount < 1) {
                crvaText.setTextColor(Color.DKGRAY);
                crvaButton.setClickable(false);
            }

            prefsEditor.putInt("pojeoCrva", (int) (ProgressService.ageMillis / 43200000L) - crvaCount);
            prefsEditor.putLong("pocetakHunger", prefs.getLong("pocetakHunger", System.currentTimeMillis()) + 21600000);
            prefsEditor.apply();
        } else if (id == R.id.games) {
            playClickSound(R.raw.click);
            showPopupWindow(MainActivity.this, R.layout.gamepopup, clickPoint);
        } else if (id == R.id.ttt) {
            playClickSound(R.raw.click);
            // The game screens are started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            Intent TTTIntent = new Intent(this, TTTActivity.class);
            TTTIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(TTTIntent);
        } else if (id == R.id.find) {
            playClickSound(R.raw.click);
            Intent FindIntent = new Intent(getApplicationContext(), MemoryActivity.class);
            FindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(FindIntent);
        } else if (id == R.id.rock_paper_scissors) {
            // The rock-paper-scissors button opens the rewarded-ad dialog instead of a game
            // screen.
            playClickSound(R.raw.click);
            showLoadingDialog();
        } else if (id == R.id.clean) {
            playClickSound(R.raw.click);
            showPopupWindow(MainActivity.this, R.layout.cleanpopup, clickPoint);
        } else if (id == R.id.papir) {
            playClickSound(R.raw.click);
            PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            itemImage.setImageResource(R.drawable.paper);
            itemImage.setVisibility(View.VISIBLE);
            PetService.statsChanged = true;

            papirCount--;
            papirText.setText(getString(R.string.paper_towels, papirCount));

            if (papirCount < 1) {
                papirText.setTextColor(Color.DKGRAY);
                papirButton.setClickable(false);
            }

            prefsEditor.putInt("potrosioPapira", (int) (ProgressService.ageMillis / 7200000L) - papirCount);
            // Cleaning items move pocetakHygiene in the same way: paper by 30 minutes, soap by two
            // hours and the bath by six hours.
            prefsEditor.putLong("pocetakHygiene", prefs.getLong("pocetakHygiene", System.currentTimeMillis()) + 1800000);
            prefsEditor.apply();
        } else if (id == R.id.sopa) {
            playClickSound(R.raw.click);
            PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            itemImage.setImageResource(R.drawable.soap);
            itemImage.setVisibility(View.VISIBLE);
            PetService.statsChanged = true;

            pranjaCount--;
            pranjaText.setText(getString(R.string.soap, pranjaCount));

            if (pranjaCount < 1) {
                pranjaText.setTextColor(Color.DKGRAY);
                pranjaButton.setClickable(false);
            }

            prefsEditor.putInt("potrosioPranja", (int) (ProgressService.ageMillis / 21600000L) - pranjaCount);
            prefsEditor.putLong("pocetakHygiene", prefs.getLong("pocetakHygiene", System.currentTimeMillis()) + 7200000);
            prefsEditor.apply();
        } else if (id == R.id.bath) {
            playClickSound(R.raw.click);
            PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            itemImage.setImageResource(R.drawable.bath);
            itemImage.setVisibility(View.VISIBLE);
            PetService.statsChanged = true;

            kupanjaCount--;
            kupanjaText.setText(getString(R.string.bath, kupanjaCount));

            if (kupanjaCount < 1) {
                kupanjaText.setTextColor(Color.DKGRAY);
                kupanjaButton.setClickable(false);
            }

            prefsEditor.putInt("potrosioKupanja", (int) (ProgressService.ageMillis / 43200000L) - kupanjaCount);
            prefsEditor.putLong("pocetakHygiene", prefs.getLong("pocetakHygiene", System.currentTimeMillis()) + 21600000);
            prefsEditor.apply();
        } else if (id == R.id.animatedCircle) {
            playClickSound(R.raw.click);
            PetService.wobble();
            toggleItemAnimation();
        } else if (id == R.id.circle1) {
            playClickSound(R.raw.click);
            toggleItemAnimation();
            showPopupWindow(MainActivity.this, R.layout.settingsdialog, clickPoint);
            prefsEditor.putBoolean("mute", true).apply();
        } else if (id == R.id.circle2) {
            playClickSound(R.raw.click);
            toggleItemAnimation();
            showPopupWindow(MainActivity.this, R.layout.outfitpopup, clickPoint);
        } else if (id == R.id.circle3) {
            playClickSound(R.raw.click);
            toggleItemAnimation();
            showSettingsDialog();
        } else if (id == R.id.vibration_button) {
            playClickSound(R.raw.click);

            // Each switch reads the stored value, treating a missing key as on, writes the
            // opposite and redraws its label and icon to match.
            if (prefs.getBoolean("vibracija", true)) {
                vibrationLabel.setTextColor(Color.DKGRAY);
                vibrationIcon.setImageResource(R.drawable.volume_off);
                prefsEditor.putBoolean("vibracija", false);
            } else {
                vibrationLabel.setTextColor(getResources().getColor(R.color.whitetext));
                vibrationIcon.setImageResource(R.drawable.volume_up);
                prefsEditor.putBoolean("vibracija", true);
            }

            prefsEditor.apply();
        } else if (id == R.id.pets_sound_button) {
            playClickSound(R.raw.click);

            if (prefs.getBoolean("pets_sound", true)) {
                petsSoundLabel.setTextColor(Color.DKGRAY);
                petsSoundIcon.setImageResource(R.drawable.volume_off);
                prefsEditor.putBoolean("pets_sound", false);
            } else {
                petsSoundLabel.setTextColor(getResources().getColor(R.color.whitetext));
                petsSoundIcon.setImageResource(R.drawable.volume_up);
                prefsEditor.putBoolean("pets_sound", true);
            }

            prefsEditor.apply();
        } else if (id == R.id.click_button) {
            playClickSound(R.raw.click);

            if (prefs.getBoolean("click_sound", true)) {
                clickSoundLabel.setTextColor(Color.DKGRAY);
                clickSoundIcon.setImageResource(R.drawable.volume_off);
                prefsEditor.putBoolean("click_sound", false);
            } else {
                clickSoundLabel.setTextColor(getResources().getColor(R.color.whitetext));
                clickSoundIcon.setImageResource(R.drawable.volume_up);
                prefsEditor.putBoolean("click_sound", true);
            }

            prefsEditor.apply();
        } else if (id == R.id.game_sound_button) {
            playClickSound(R.raw.click);

            if (prefs.getBoolean("game_sound", true)) {
                gameSoundLabel.setTextColor(Color.DKGRAY);
                gameSoundIcon.setImageResource(R.drawable.volume_off);
                prefsEditor.putBoolean("game_sound", false);
            } else {
                gameSoundLabel.setTextColor(getResources().getColor(R.color.whitetext));
                gameSoundIcon.setImageResource(R.drawable.volume_up);
                prefsEditor.putBoolean("game_sound", true);
            }

            prefsEditor.apply();
        } else if (id == R.id.ribbon) {
            playClickSound(R.raw.click);
            shopPopup.dismiss();
            // The chained assignment sets outfitChanged and itemAnimation to true together.
            PetService.outfitChanged = PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            PetService.statsChanged = true;

            if (outfitName.equals("_ribbon")) {
                // Per the SharedPreferences docs, putting null removes the key, so a later
                // getString("odelo", "") returns "" and onResume loads the plain stage drawable.
                prefsEditor.putString("odelo", null);
            } else {
                itemImage.setImageResource(R.drawable.ribbon);
                itemImage.setVisibility(View.VISIBLE);
                prefsEditor.putString("odelo", "_ribbon");
            }
            prefsEditor.apply();
        } else if (id == R.id.hat) {
            playClickSound(R.raw.click);
            shopPopup.dismiss();
            PetService.outfitChanged = PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            PetService.statsChanged = true;

            if (outfitName.equals("_hat")) {
                prefsEditor.putString("odelo", null);
            } else {
                itemImage.setImageResource(R.drawable.hat);
                itemImage.setVisibility(View.VISIBLE);
                prefsEditor.putString("odelo", "_hat");
            }
            prefsEditor.apply();
        } else if (id == R.id.shorts) {
            playClickSound(R.raw.click);
            shopPopup.dismiss();
            PetService.outfitChanged = PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            PetService.statsChanged = true;

            if (outfitName.equals("_shorts")) {
                prefsEditor.putString("odelo", null);
            } else {
                itemImage.setImageResource(R.drawable.shorts);
                itemImage.setVisibility(View.VISIBLE);
                prefsEditor.putString("odelo", "_shorts");
            }
            prefsEditor.apply();
        } else if (id == R.id.ninja) {
            playClickSound(R.raw.click);
            shopPopup.dismiss();
            PetService.outfitChanged = PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            PetService.statsChanged = true;

            if (outfitName.equals("_ninja")) {
                prefsEditor.putString("odelo", null);
            } else {
                itemImage.setImageResource(R.drawable.headband);
                itemImage.setVisibility(View.VISIBLE);
                prefsEditor.putString("odelo", "_ninja");
            }

            prefsEditor.apply();
        } else if (id == R.id.shirt) {
            playClickSound(R.raw.click);
            shopPopup.dismiss();
            PetService.outfitChanged = PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            PetService.statsChanged = true;

            if (outfitName.equals("_shirt")) {
                prefsEditor.putString("odelo", null);
            } else {
                itemImage.setImageResource(R.drawable.shirt);
                itemImage.setVisibility(View.VISIBLE);
                prefsEditor.putString("odelo", "_shirt");
            }

            prefsEditor.apply();
        } else if (id == R.id.ears) {
            playClickSound(R.raw.click);

            shopPopup.dismiss();
            PetService.outfitChanged = PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            PetService.statsChanged = true;

            if (outfitName.equals("_ears")) {
                prefsEditor.putString("odelo", null);
            } else {
                itemImage.setImageResource(R.drawable.earrings);
                itemImage.setVisibility(View.VISIBLE);
                prefsEditor.putString("odelo", "_ears");
            }

            prefsEditor.apply();
        } else if (id == R.id.tattoos) {
            playClickSound(R.raw.click);
            shopPopup.dismiss();
            PetService.outfitChanged = PetService.itemAnimation = true;
            animationParams = new int[]{R.raw.clean, 500};
            PetService.statsChanged = true;

            if (outfitName.equals("_tattoo")) {
                prefsEditor.putString("odelo", null);
            } else {
                itemImage.setImageResource(R.drawable.tattoo);
                itemImage.setVisibility(View.VISIBLE);
                prefsEditor.putString("odelo", "_tattoo");
            }

            prefsEditor.apply();
        } else if (id == R.id.mate) {
            playClickSound(R.raw.click);
            shopPopup.dismiss();
            Intent MateIntent = new Intent(getApplicationContext(), MateActivity.class);
            MateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(MateIntent);
        }
    }

    /**
     * Called when the user earns the reward: pushes pocetakFun three hours (10800000 ms) later,
     * starting from now when it was never stored.
     */
    @Override
    public void onUserEarnedReward(@NonNull RewardItem reward) {
        prefsEditor.putLong("pocetakFun", prefs.getLong("pocetakFun", System.currentTimeMillis()) + 10800000).apply();
    }

    /**
     * The request configuration is set before initialization so it applies to every ad request;
     * the two test device ids come from string resources.
     */
    private void initAdsSdk() {
        List<String> testDeviceIds = Arrays.asList(getString(R.string.lg), getString(R.string.samsung));

        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .build();
        MobileAds.setRequestConfiguration(configuration);

        // MobileAds.initialize is started from a background thread, and the banner is loaded from
        // its completion callback.
        new Thread(this::initializeAds).start();
    }

    private void initializeAds() {
        MobileAds.initialize(this, this::onInitializationComplete);
    }

    /**
     * Checks the overlay permission first and the notification permission second; below Android 6
     * both checks are skipped and the method returns true.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                showOverlayPermissionDialog(true);
                return false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !hasNotificationPermission()) {
                showOverlayPermissionDialog(false);
                return false;
            }
        }

        return true;
    }

    /**
     * Adds an adaptive banner to the adView container, sized to the full screen width in dp.
     */
    private void loadBannerAd() {
        int visinaBannera = getAdSize(MainActivity.this).getHeightInPixels(getApplicationContext());

        // The banner height in pixels is stored only when it differs from the stored value, which
        // defaults to 50.
        if (prefs.getInt("visinaBannera", 50) != visinaBannera) {
            prefsEditor.putInt("visinaBannera", visinaBannera).apply();
        }

        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner));

        FrameLayout adContainer = findViewById(R.id.adView);
        adContainer.addView(adView);

        adView.setAdSize(getAdSize(this));

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the display width to dp for the adaptive size, e.g. 1080 px at density 2.75 gives
     * 392 dp after truncation.
     */
    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * The SDK may call back off the main thread, and the banner touches views, so loading is moved
     * to the UI thread.
     */
    private void onInitializationComplete(InitializationStatus initializationStatus) {
        runOnUiThread(this::loadBannerAd);
    }

    /**
     * Loads one rewarded ad using the ad unit id from string resources; the callbacks update the
     * loading dialog from showLoadingDialog.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this, getResources().getString(R.string.rewarded),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failure swaps the spinner for an error message and renames the
                        // negative button; it is ignored once an ad has loaded.
                        if (!isRewardLoaded) {
                            loadingBar.setVisibility(View.INVISIBLE);
                            loadingDialog.setMessage(getString(R.string.reward_error));
                            loadingDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(getString(R.string.error));
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // After the full-screen ad closes, ProgressService is stopped and
                                // started again, as a foreground service from Android 8 on.
                                stopService(new Intent(getApplicationContext(), ProgressService.class));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(new Intent(getApplicationContext(), ProgressService.class));
                                } else {
                                    startService(new Intent(getApplicationContext(), ProgressService.class));
                                }
                            }
                        });

                        // Loading is complete, so the positive button becomes usable and regains
                        // its normal text colour.
                        loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.whitetext));
                        loadingBar.setVisibility(View.INVISIBLE);
                        isRewardLoaded = true;
                    }
                });
    }

    /**
     * Shows the privacy policy page in a WebView inside an alert dialog with a single OK button.
     */
    void showPrivacyPolicy() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        String url = "https://policy.example/privacy";
        wv.loadUrl(url);

        wv.setWebViewClient(new WebViewClient() {
            private static void scrollToTop(WebView wv) {
                wv.scrollTo(0, 0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Scrolls the page to the top 100 ms after it finishes loading.
                new Handler(Looper.getMainLooper()).postDelayed(() -> scrollToTop(wv), 100);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links open an email chooser with a prefilled subject; any other link
                // loads inside the same WebView.
                if (url != null && url.startsWith("mailto:")) {
                    String mail = url.replace("mailto:", "");
                    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.
                            fromParts("mailto", mail, null));
                    Email.putExtra(Intent.EXTRA_SUBJECT, "Privacy Policy from " + getString(R.string.app_name));
                    startActivity(Intent.createChooser(Email, "Send email..."));
                } else {
                    view.loadUrl(url);
                }

                // Returning true tells the WebView that the URL was handled here, for both
                // branches.
                return true;
            }
        });

        alert.setView(wv);
        alert.setPositiveButton(android.R.string.ok, MainActivity::dismissDialog);
        alert.show();
    }

    /**
     * Opens an email chooser addressed to the developer address from string resources; any
     * exception is caught and the dialog closes in every case.
     */
    private void sendFeedbackEmail(Dialog dialog, View v) {
        try {
            Intent feedbackEmail = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getString(R.string.dev_mail), null));
            feedbackEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
            feedbackEmail.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_text));
            startActivity(Intent.createChooser(feedbackEmail, getString(R.string.email_client)));
        } catch (Exception e) {
        }

        dialog.dismiss();
    }

    /**
     * Tries three listing addresses in turn, each fallback running only when the start before it
     * throws; the first two also show a toast and close the dialog.
     */
    private void openStoreListing(Dialog dialog, View v) {
        try {
            Intent launchStoreListing = new Intent(Intent.ACTION_VIEW, Uri.
                    parse("appmarket://details?id=" + getApplicationContext().getPackageName()));
            startActivity(launchStoreListing);
            Toast.makeText(MainActivity.this, R.string.rating, Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } catch (Exception e1) {
            try {
                Intent launchStoreListing = new Intent(Intent.ACTION_VIEW, Uri.
                        parse("market://details?id=" + getApplicationContext().getPackageName()));
                startActivity(launchStoreListing);
                Toast.makeText(MainActivity.this, R.string.rating, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            } catch (Exception e2) {
                Intent launchStoreListing = new Intent(Intent.ACTION_VIEW, Uri.
                        parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
                startActivity(launchStoreListing);
            }
        }
    }

    private void shareApp(Dialog dialog, View v) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            // The share text is the share_text string followed directly by the store address for
            // this package and two line breaks.
            String text = getString(R.string.share_text) + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() + "\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(shareIntent, "choose one"));
            Toast.makeText(MainActivity.this, R.string.share, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }

        dialog.dismiss();
    }

    private static void dismissDialogView(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onPrivacyClick(View v) {
        showPrivacyPolicy();
    }

    private boolean hasNotificationPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks for PetService among the services returned by ActivityManager, compared by fully
     * qualified class name; without an ActivityManager it reports false.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (PetService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }
}
