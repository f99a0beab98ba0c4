/*
 * Keeps a pet image floating over other apps as a foreground service and walks it across the
 * screen in repeated passes. onCreate reads the stored stage and outfit to pick the drawable,
 * builds the overlay window parameters, parks the pet just off a random screen edge and posts the
 * notification. onStartCommand then attaches the overlay, wires touch handling, schedules the
 * alarm, starts the once-a-minute progressTask and launches the first pass. Each pass is a
 * ValueAnimator: its update listener rewrites layoutParams and the pet's rotation on every frame,
 * and its end listener picks what comes next. The public static flags are read live on each frame
 * and at each pass end, so whatever sets them steers the pet.
 */
package com.talrevo.pet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Random;

public class PetService extends Service {
    /**
     * Read from preferences in onCreate with a default of 0; it selects the drawable name and, for
     * values 1 to 4, the idle animation.
     */
    public static int stage;
    /**
     * Measured in raw screen pixels, not dp; a finger must travel further than this on either axis
     * before ACTION_MOVE drags the pet, and below it the gesture still counts as a tap.
     */
    private final float touchSlop = 5;
    /**
     * Scheduled with 900000 ms on start and cancelled when the "zivJe" preference is false.
     */
    private final Alarm alarm = new Alarm();
    /**
     * Runs progressTask on the main thread; onDestroy clears every callback posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DisplayMetrics displayMetrics;
    private SharedPreferences preferences;
    /**
     * Set at the end of a game pass when outfitChanged was true; the end of the following pass
     * then stops and restarts the service, so onCreate loads the drawable again.
     */
    boolean restartOnEnd = false;
    private NotificationManagerCompat notificationManagerCompat;
    public static NotificationChannel notificationChannel;
    public static NotificationCompat.InboxStyle notificationStyle;
    public static NotificationCompat.Builder notificationBuilder;
    /**
     * Filled by updateScreenMetrics and used to turn the 60 dp off-screen margin into pixels, e.g.
     * 180 px at density 3.
     */
    public static float density;

    /**
     * Null and false both mean no exit; while true the hint image is shown during the pass, and
     * the service stops when that pass ends.
     */
    public static Boolean exitRequested;
    /**
     * When true, the current pass flies the pet toward the anchor point instead of across the
     * screen; the end listener clears it after one game pass.
     */
    public static Boolean itemAnimation = null;
    public static Boolean outfitChanged = false;
    /**
     * Length of the longer screen side in inches; it scales the normal pass, so 2400 px at 480 dpi
     * gives 5.0 and a 20000 ms pass.
     */
    double maxScreenRatio;

    /**
     * Counts progressTask runs in a cycle of five: the run that makes it 1 takes the wake lock and
     * resets alertPlayed, and the reset to 0 at 5 makes that happen on runs 1, 6, 11 and so on.
     */
    int tickCount = 0;
    private ImageView petImage;
    /**
     * 0 top, 1 left, 2 right, 3 bottom; set by placeAtRandomEdge and read by the update listener
     * to choose the direction of a normal pass.
     */
    private int edge;
    public static int screenHeight;
    public static int screenWidth;
    private int petDrawableId;
    private ValueAnimator moveAnimator;
    private View overlayView;
    public static boolean alertPlayed;
    private ImageView hintImage;
    private WindowManager windowManager;
    private Animation tapAnimation;
    private Animation idleAnimation;
    /**
     * Makes the next normal pass start without its random delay; animateMove consumes it and sets
     * it back to false.
     */
    boolean resetRequested;
    public WindowManager.LayoutParams layoutParams;
    public static boolean statsChanged = true;
    /**
     * Restarts ProgressService, then re-posts itself one minute later, so it keeps running until
     * onDestroy removes the handler's callbacks.
     */
    Runnable progressTask = new Runnable() {
        @SuppressLint("WakelockTimeout")
        public void run() {
            // Ustaw zadanie
            stopService(new Intent(getApplicationContext(), ProgressService.class));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), ProgressService.class));
            }else{
                startService(new Intent(getApplicationContext(), ProgressService.class));
            }
            // Pre-increment means the first run after start counts as 1, so the wake lock is taken
            // straight away and then every fifth minute.
            if (++tickCount == 1) {
                PowerManager power = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = null;
                if (power != null ) {
                    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "pet:notification_tag");
                }
                if (wakeLock != null){
                    // The 2000 ms timeout lets the lock release itself, since nothing else
                    // releases it.
                    wakeLock.acquire(2000);
                }
                alertPlayed = false;
            }
            if (tickCount >= 5){
                tickCount = 0;
            }
            // ponownie po 1 min
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * sound[0] is a raw resource id; the player releases itself once playback completes.
     */
    private void playSound(int[] sound) {
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), sound[0]);
        mp.start();
        mp.setOnCompletionListener(MediaPlayer::release);
    }

    /**
     * Tilts MainActivity.cloudImage about its X axis toward 35 degrees and back; a repeat count of
     * 5 with REVERSE plays six 75 ms legs, about 450 ms in all, and an even number of legs ends at
     * the starting angle.
     */
    public static void wobble(){
        ObjectAnimator rotation = ObjectAnimator.ofFloat(MainActivity.cloudImage,
                "rotationX", 35);
        rotation.setRepeatMode(ValueAnimator.REVERSE);
        rotation.setRepeatCount(5);
        rotation.setDuration(75);
        rotation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotation.start();
    }
    /**
     * Moves the window just outside one of the four edges so the next pass enters from off screen;
     * the random coordinate along the chosen edge covers the whole screen width or height.
     */
    public void placeAtRandomEdge() {
        updateScreenMetrics();
        int randomX = new Random().nextInt(displayMetrics.widthPixels);
        int randomY = new Random().nextInt(displayMetrics.heightPixels);

        edge = new Random().nextInt(4);
        switch (edge) {
            case 0:
                layoutParams.x = randomX;
                // Sits above the status bar plus a 60 dp margin, so the pet starts out of sight
                // above the top edge.
                layoutParams.y = -getStatusBarHeight() - (int) (density * 60);
                break;
            case 1:
                // 60 dp to the left of the screen, e.g. -180 px at density 3.
                layoutParams.x = (int) (-60f * PetService.density);
                layoutParams.y = randomY;
                break;
            case 2:
                layoutParams.x = displayMetrics.widthPixels;
                layoutParams.y = randomY;
                break;
            case 3:
                layoutParams.x = randomX;
                layoutParams.y = displayMetrics.heightPixels;
                break;
        }
    }
    /**
     * Returns 0 when the platform has no status_bar_height dimension, which only shrinks the top
     * margin used by the top-edge placement and by topDistance.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Shows fadeImage fully opaque at zero size, then over one second grows it fivefold while
     * fading it out.
     */
    void playBurstAnimation() {
        MainActivity.fadeImage.setScaleX(0f);
        MainActivity.fadeImage.setScaleY(0f);
        MainActivity.fadeImage.setAlpha(1f);
        ObjectAnimator fadeAppear = ObjectAnimator.ofFloat(MainActivity.fadeImage, "alpha", 0f);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(MainActivity.fadeImage, "scaleX", 5);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(MainActivity.fadeImage, "scaleY", 5);
        animatorX.setInterpolator(new DecelerateInterpolator());
        animatorY.setInterpolator(new DecelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.playTogether(fadeAppear, animatorX, animatorY);

        set.start();
    }
    /**
     * Starts a new pass from wherever the window is now; the target and distances are fixed when
     * the listener is built, so each call draws a fresh random destination.
     */
    public void animateMove() {
        final int startX = layoutParams.x;
        final int startY = layoutParams.y;

        // Random start delay
        long startDelay = new Random().nextInt(10000);
        moveAnimator = ValueAnimator.ofFloat(0f, 1f);
        moveAnimator.setInterpolator(new AccelerateInterpolator());

        // Null counts as false here, as in the listener.
        if (itemAnimation != null && itemAnimation) {
            // game mode
            moveAnimator.setStartDelay(0);
            moveAnimator.setDuration(1000);
        } else {
            if (resetRequested) {
                moveAnimator.setStartDelay(0);
                resetRequested = false;
            } else {
                moveAnimator.setStartDelay(startDelay);
            }
            moveAnimator.setDuration((long) (4000 * maxScreenRatio));
        }

        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Distances from the start to 60 dp beyond each screen side; with width 1080, startX
            // 500 and density 3, right is 760 and left is 680.
            final int rightDistance = (int) (screenWidth - startX + 60 * density);
            final int bottomDistance = (int) (screenHeight - startY + 60 * density);
            final int leftDistance = (int) (startX + 60 * density);
            final int topDistance = (int) (startY + 60 * density + getStatusBarHeight());
            // Draws from the range -leftDistance up to just under rightDistance, so with the
            // numbers above the horizontal offset lies in -680 to 759 and the target can be
            // anywhere from 60 dp left of the screen to 60 dp right of it.
            final int randomX = new Random().nextInt(rightDistance + leftDistance) - leftDistance;
            final int randomY = new Random().nextInt(bottomDistance + topDistance) - topDistance;
            int offsetX;
            int offsetY;
            int rotation;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Shows the hint during a pass that will end with the service stopping.
                if (exitRequested != null && exitRequested && hintImage.getVisibility() == View.GONE){
                    hintImage.setVisibility(View.VISIBLE);
                }
                float fraction = (float) animation.getAnimatedValue();
                if (itemAnimation != null && itemAnimation){
                    // A stats change during a game pass pauses this pass and builds a new one from
                    // the current spot, then plays the sound after MainActivity.animationParams[1]
                    // ms.
                    if (statsChanged) {
                        statsChanged = false;
                        moveAnimator.pause();
                        animateMove();
                        if (preferences.getBoolean("game_sound", true)) {
                            playSoundDelayed(MainActivity.animationParams);
                        }
                    }else{
                        // Restarts the idle animation on every game frame.
                        startStageAnimation();
                        // Moves toward a point 30 dp left of the horizontal centre and 15 dp above
                        // MainActivity.anchorY, scaled by the animated fraction.
                        offsetX = (int) ((screenWidth / 2 - startX - 30 * density) * fraction);
                        offsetY = (int) ((MainActivity.anchorY - startY - 15 * density) * fraction);
                        if (startX < screenWidth / 2f - 30 * density && startY < MainActivity.anchorY - 15 * density) {
                            // The four checks split the start position into quadrants around the
                            // target so that rotation points the pet along its path; rotation 0
                            // faces up, 90 right, 180 down and 270 left.
                            rotation = 180 - (int) Math.round(Math.toDegrees(Math.atan((float) offsetX / offsetY)));
                        }
                        if (startX < screenWidth / 2f - 30 * density && startY >= MainActivity.anchorY - 15 * density) {
                            rotation = (int) Math.round(Math.toDegrees(Math.atan((float) offsetY / offsetX))) + 90;
                        }
                        if (startX >= screenWidth / 2f - 30 * density && startY < MainActivity.anchorY - 15 * density) {
                            rotation = 180 - (int) Math.round(Math.toDegrees(Math.atan((float) offsetX / offsetY)));
                        }
                        if (startX >= screenWidth / 2f - 30 * density && startY >= MainActivity.anchorY - 15 * density) {
                            rotation = (int) Math.round(Math.toDegrees(Math.atan((float) offsetY / offsetX))) - 90;
                        }


                        layoutParams.x = startX + offsetX;
                        layoutParams.y = startY + offsetY;
                    }
                }else {
                    switch (edge) {
                        case 0:
                            offsetX = (int) (randomX * fraction);
                            offsetY = (int) (bottomDistance * fraction);

                            // Entering from the top with no sideways drift gives atan(0) = 0 and a
                            // rotation of 180, facing straight down; drift tilts it by the angle
                            // of the path.
                            rotation = 180 - (int) Math.round(Math.toDegrees(Math.atan((float) offsetX / offsetY)));
                            break;
                        case 1:
                            offsetX = (int) (rightDistance * fraction);
                            offsetY = (int) (randomY * fraction);
                            // Entering from the left, level movement gives 90, facing right.
                            rotation = (int) (90 + Math.round(Math.toDegrees(Math.atan((float) offsetY / offsetX))));
                            break;
                        case 2:
                            offsetX = (int) (-leftDistance * fraction);
                            offsetY = (int) (randomY * fraction);
                            // Entering from the right, level movement gives 270, facing left.
                            rotation = (int) (270 + Math.round(Math.toDegrees(Math.atan((float) offsetY / offsetX))));
                            break;
                        case 3:
                            offsetX = (int) (randomX * fraction);
                            offsetY = (int) (-topDistance * fraction);
                            // Entering from the bottom, vertical movement gives 0, facing up.
                            rotation = -(int) Math.round(Math.toDegrees(Math.atan((float) offsetX / offsetY)));
                            break;
                    }
                    layoutParams.x = startX + offsetX;
                    layoutParams.y = startY + offsetY;
                }
                // offsetX, offsetY and rotation are listener fields, so a frame that only restarts
                // the pass reapplies the values of the previous frame.
                petImage.setRotation(rotation);
                windowManager.updateViewLayout(overlayView, layoutParams);
            }
        });

        // Runs when a pass finishes and decides the next step; the restart check comes first, so a
        // restartOnEnd set further down takes effect only at the end of the following pass.
        moveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (restartOnEnd) {
                    PetService.this.stopSelf();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(PetService.this, PetService.class));
                    } else {
                        startService(new Intent(PetService.this, PetService.class));
                    }
                }
                // animateMove is called before itemAnimation is cleared, so the new pass is built
                // with the one-second game timing and no delay, while its frames read the
                // now-false flag and follow the edge path.
                if (itemAnimation != null && itemAnimation) {
                    playBurstAnimation();
                    wobble();
                    if (outfitChanged){
                        outfitChanged = false;
                        restartOnEnd = true;
                    }
                    // Restarts ProgressService after each game pass, the same way progressTask
                    // does each minute.
                    stopService(new Intent(getApplicationContext(), ProgressService.class));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(getApplicationContext(), ProgressService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), ProgressService.class));
                    }
                    moveAnimator.pause();
                    animateMove();
                    itemAnimation = false;
                }else if (exitRequested != null && exitRequested) {
                    exitRequested = false;
                    stopSelf();
                }else {
                    // The ordinary loop: jump to a new random edge and cross the screen again.
                    placeAtRandomEdge();
                    animateMove();
                }
                if (MainActivity.itemImage != null) {
                    MainActivity.itemImage.setVisibility(View.INVISIBLE);
                }
            }
        });
        moveAnimator.start();
        // The idle animation starts together with the pass.
        startStageAnimation();
    }


    /**
     * Only stages 1 to 4 load a new animation; any other stage restarts whatever idleAnimation
     * already holds.
     */
    void startStageAnimation(){
        if (stage == 1){
            idleAnimation = AnimationUtils.loadAnimation(this, R.anim.idle_stage_1);
        }
        if (stage == 2){
            idleAnimation = AnimationUtils.loadAnimation(this, R.anim.idle_stage_2);
        }
        if (stage == 3){
            idleAnimation = AnimationUtils.loadAnimation(this, R.anim.idle_stage_3);
        }
        if (stage == 4){
            idleAnimation = AnimationUtils.loadAnimation(this, R.anim.idle_stage_4);
        }
        petImage.startAnimation(idleAnimation);
    }
    /**
     * On Android 8 and above it creates a high-importance channel whose sound is the app's
     * notification resource with alarm usage. It then builds an ongoing notification that opens
     * MainActivity and promotes the service to the foreground with it; on older versions the
     * notification is posted only when notifications are enabled.
     */
    public void setupNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            String CHANNEL_ID = "my_notification_channel";

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification), audioAttributes);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Must match CHANNEL_ID above, or the notification on Android 8 and above targets a
        // channel that does not exist.
        String NOTIFICATION_CHANNEL_ID = "my_notification_channel";

        notificationStyle = new NotificationCompat.InboxStyle();

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), petDrawableId))
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentTitle(getString(R.string.notification_title, preferences.getString("name", "Pet")))
                .setContentText("Everything is OK")
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(false);
        notificationManagerCompat = NotificationManagerCompat.from(this);
        // On Android 8 and above the service is promoted regardless of the enabled setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || notificationManagerCompat.areNotificationsEnabled()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 and above gets the media playback foreground type passed
                    // explicitly.
                    startForeground(NotificationIds.notificationId, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                }else{
                    startForeground(NotificationIds.notificationId, notificationBuilder.build());
                }
            }else{
                notificationManagerCompat.notify(NotificationIds.notificationId, notificationBuilder.build());
            }
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetRequested = true;
        if (moveAnimator != null) {
            moveAnimator.pause();
        }
        updateScreenMetrics();
        animateMove();
    }
    void updateScreenMetrics() {
        displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so width and height are the full physical display
        // in the current orientation.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        density = displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Dividing pixels by dots per inch gives inches; see maxScreenRatio.
        maxScreenRatio = Math.max(screenHeight, screenWidth) / (double) displayMetrics.densityDpi ;
    }

    @SuppressLint("CutPasteId")
    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getApplicationContext()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE);
        stage = preferences.getInt("stage", 0);
        // Builds the drawable name from the stage and the "odelo" suffix, e.g. stage 2 with an
        // empty suffix gives "pet2"; getIdentifier returns 0 when no such drawable exists.
        petDrawableId = getResources()
                .getIdentifier("pet" + stage + preferences.getString("odelo", ""),
                        "drawable", getPackageName());

        tapAnimation = AnimationUtils.loadAnimation(this, R.anim.animation);
        overlayView = LayoutInflater.from(this).inflate(R.layout.layout_overlay, null);

        // Android 8 and above require TYPE_APPLICATION_OVERLAY for overlays; NOT_FOCUSABLE lets
        // key input reach the app beneath, and LAYOUT_NO_LIMITS allows the off-screen positions
        // used by placeAtRandomEdge.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }else{
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }

        // Top-start gravity makes layoutParams.x and y measure from the top-left corner, which all
        // the position arithmetic assumes.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        placeAtRandomEdge();
        setupNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (moveAnimator != null) {
            moveAnimator.removeAllListeners();
            moveAnimator.end();
        }
        handler.removeCallbacksAndMessages(null);
        if (notificationManagerCompat != null) {
            notificationManagerCompat.cancelAll();
        }
        stopService(new Intent(this, ProgressService.class));

        // Remove overlay view
        if (overlayView.getWindowToken() != null) {
            windowManager.removeView(overlayView);
        }
    }

    /**
     * sound[1] is the delay in milliseconds before the sound in sound[0] plays.
     */
    void playSoundDelayed(int[] sound){
        new Handler(Looper.getMainLooper())
                .postDelayed(
                        () -> playSound(sound),
                        sound[1]
                );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!preferences.getBoolean("zivJe", false)) {
            alarm.cancelAlarm(getApplicationContext());
            stopSelf();
        }else {
            windowManager.addView(overlayView, layoutParams);
            hintImage = overlayView.findViewById(R.id.eye);
            petImage = overlayView.findViewById(R.id.imageView);
            petImage.setOnTouchListener(new View.OnTouchListener() {
                int initialX;
                int initialY;
                private int lastAction;
                private float touchDownX;
                private float touchDownY;
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A press pauses the pass; releasing without a drag opens MainActivity, and
                    // any release starts a new pass with no delay from where the pet was let go.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            if (moveAnimator != null) {
                                moveAnimator.pause();
                            }
                            // Vibration and the squeak are each governed by their own preference,
                            // both defaulting to on.
                            if (preferences.getBoolean("vibracija", true)) {
                                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                if (v != null) {
                                    v.vibrate(300);
                                }
                            }
                            if (preferences.getBoolean("pets_sound",true)) {
                                // Picks one of squeak1 to squeak4, played with zero delay.
                                int random = new Random().nextInt(4) + 1;
                                playSoundDelayed(new int[]
                                        {
                                                getResources()
                                                        .getIdentifier(
                                                                "squeak" + (random), "raw", getPackageName()
                                                        ),
                                                0
                                        }
                                );
                            }

                            petImage.startAnimation(tapAnimation);
                            // The window position and raw touch point at press time anchor the
                            // drag arithmetic below.
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;
                            touchDownX = event.getRawX();
                            touchDownY = event.getRawY();
                            lastAction = event.getAction();
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                            view.clearAnimation();
                            // Only a press followed directly by a release counts as a tap; a drag
                            // sets lastAction to ACTION_MOVE and skips opening MainActivity.
                            if (lastAction == MotionEvent.ACTION_DOWN){
                                exitRequested = false;
                                hintImage.setVisibility(View.GONE);
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            }
                            lastAction = event.getAction();
                            resetRequested = true;
                            animateMove();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Once past the slop, the window follows the finger by the raw
                            // distance moved since the press.
                            if ((Math.abs(touchDownX - event.getRawX()) > touchSlop) || (Math.abs(touchDownY - event.getRawY()) > touchSlop)) {
                                layoutParams.x = initialX + (int) (event.getRawX() - touchDownX);
                                layoutParams.y = initialY + (int) (event.getRawY() - touchDownY);
                                windowManager.updateViewLayout(overlayView, layoutParams);
                                lastAction = event.getAction();
                            }
                            return true;
                    }
                    return false;
                }
            });
            // 900000 ms is fifteen minutes.
            alarm.scheduleAlarm(getApplicationContext(), 900000);
            petImage.setImageDrawable(ContextCompat.getDrawable(this, petDrawableId));
            // The first pass starts without the random delay, and progressTask runs immediately
            // rather than after a minute.
            resetRequested = true;
            handler.post(progressTask);
            animateMove();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
