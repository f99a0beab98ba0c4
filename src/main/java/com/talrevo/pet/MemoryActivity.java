/*
 * Runs a 20-card memory game of ten image pairs on a 5 by 4 grid, under an ad banner.
 * onCardClicked drives a three-state flip machine through flipState. It shares flippedCards,
 * flippedValues, matched and canFlip with the delayed onFlipFinished callback. revealCard and
 * hideCards animate the faces, and a card's clickable flag marks whether it is face down.
 * Completing all ten pairs raises the stored "pocetakFun" value and plays celebrate. Quit, restart
 * and back all go through showExitDialog to endGame, which animates the cards out and hands each
 * one to CardAnimationListener.
 */
package com.talrevo.pet;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Random;

public class MemoryActivity extends AppCompatActivity
{
    private AdView adView;
    private MediaPlayer player;
    private SharedPreferences preferences;

    private TextView scoreView;
    private ImageButton quitButton;
    private ImageButton restartButton;

    /**
     * Base animation step in milliseconds; flip halves, the celebrate timing and the endGame
     * stagger are all derived from it.
     */
    private final int cardDelay=200;
    /**
     * Indexed as row times 4 plus column, the same index used into memoryResources.
     */
    final ImageView[] cards=new ImageView[20];

    /**
     * The pair currently face up: slot 0 holds the first card of the move, slot 1 the second.
     */
    private final ImageView[] flippedCards =new ImageView[2];
    private final int[] flippedValues=new int[2];

    /**
     * 0 means no card shown yet, 1 means one card of a move is up, and 2 means a full pair is up,
     * waiting for the next click or the 1500 ms timer.
     */
    private int flipState;
    private int moveCount=0;
    /**
     * Pairs found so far; 10 means the board is complete.
     */
    private int matchCount;
    private boolean matched;
    /**
     * Cleared when a second card is turned and set again by onFlipFinished. Until then, a new
     * first card can be shown but not its partner.
     */
    private boolean canFlip=true;

    /**
     * Swaps each position in place with a randomly chosen position anywhere in the array; an empty
     * array is left unchanged.
     */
    public static void shuffle(int[] array)
    {
        Random random=new Random();
        for(int i=0;i<array.length;i++)
        {
            int randomIndexSwap=random.nextInt(array.length);
            int temp=array[i];
            array[i]=array[randomIndexSwap];
            array[randomIndexSwap]=temp;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences=getApplicationContext().getSharedPreferences("preferences",MODE_PRIVATE);
        adView = new AdView(this);
        // The banner height comes from the stored "visinaBannera" value, or 50 if it is unset.
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                preferences.getInt("visinaBannera", 50));
        adView.setLayoutParams(adParams);
        int[] slike=new int[]{R.drawable.pr72,R.drawable.pr73,R.drawable.pr74,R.drawable.pr75,R.drawable.pr76,R.drawable.pr77,
                              R.drawable.pr78,R.drawable.pr79,R.drawable.pr80,R.drawable.pr81};
        // Each of the ten images goes into two consecutive slots before shuffling, which
        // guarantees exactly ten pairs.
        int[] memoryResources=new int[20];
        memoryResources[0]=slike[0];memoryResources[1]=slike[0];memoryResources[2]=slike[1];memoryResources[3]=slike[1];
        memoryResources[4]=slike[2];memoryResources[5]=slike[2];memoryResources[6]=slike[3];memoryResources[7]=slike[3];
        memoryResources[8]=slike[4];memoryResources[9]=slike[4];memoryResources[10]=slike[5];memoryResources[11]=slike[5];
        memoryResources[12]=slike[6];memoryResources[13]=slike[6];memoryResources[14]=slike[7];memoryResources[15]=slike[7];
        memoryResources[16]=slike[8];memoryResources[17]=slike[8];memoryResources[18]=slike[9];memoryResources[19]=slike[9];
        shuffle(memoryResources);

        LinearLayout glavni=new LinearLayout(this);
        TableLayout memoryTable=new TableLayout(this);
        // The grid takes ten elevenths of PetService.screenWidth.
        LinearLayout.LayoutParams memoryTableParams=new LinearLayout.LayoutParams(PetService.screenWidth*10/11,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        memoryTable.setLayoutParams(memoryTableParams);
        for(int i=0;i<5;i++)
        {
            TableRow memoryTableRow=new TableRow(this);
            for (int j=0;j<4;j++)
            {
                // Each card gets a quarter of the row width and one sixth of the frame height left
                // after the banner; a frame height of 1250 with a 50-high banner gives 200.
                TableRow.LayoutParams rowParams=
                        new TableRow.LayoutParams(0,(MainActivity.frameHeight-preferences.getInt("visinaBannera", 50))/6,0.25f);
                rowParams.gravity= Gravity.CENTER;
                final int value=memoryResources[i*4+j];
                final int index=i*4+j;
                ImageView imgik=new ImageView(this);
                cards[index]=imgik;
                imgik.setScaleType(ScaleType.FIT_CENTER);
                imgik.setAdjustViewBounds(true);
                imgik.setImageResource(R.drawable.pr71);
                imgik.setLayoutParams(rowParams);
                imgik.setPadding(5,5,5,5);
                // The card's drawable ID is captured per card, so the click handler knows the face
                // without reading it from the view.
                imgik.setOnClickListener(view -> onCardClicked(imgik,value,view));
                memoryTableRow.addView(imgik);
            }
            memoryTable.addView(memoryTableRow);
        }
        LinearLayout horizontalButtons=(LinearLayout)View.inflate(this,R.layout.memory_buttons,null);
        LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        horizontalButtons.setLayoutParams(buttonParams);
        quitButton=horizontalButtons.findViewById(R.id.memoryBackButton);
        quitButton.setOnClickListener(this::onQuitClicked);
        restartButton=horizontalButtons.findViewById(R.id.memoryRestartButton);
        restartButton.setOnClickListener(this::onRestartClicked);
        scoreView=horizontalButtons.findViewById(R.id.memoryScore);
        scoreView.setGravity(Gravity.CENTER);
        scoreView.setText(getString(R.string.memory1));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(scoreView,14,30,2,TypedValue.COMPLEX_UNIT_SP);
        glavni.setBackgroundResource(R.drawable.pr23);
        glavni.setOrientation(LinearLayout.VERTICAL);
        glavni.addView(adView);
        glavni.addView(memoryTable);
        // buttonLP is the same object as memoryTableParams, so the margin and gravity set here
        // land on the grid's parameters.
        LinearLayout.LayoutParams buttonLP=memoryTableParams;
        buttonLP.topMargin=10;
        buttonLP.gravity=Gravity.CENTER;
        glavni.addView(horizontalButtons);
        glavni.setFitsSystemWindows(true);
        setContentView(glavni);
        loadBanner();
    }

    private void onCardClicked(ImageView imgik,int value, View  view) {
        // The first card of the game, or of a move after a matched pair in state 1, only needs
        // recording and turning.
        if(flipState==0)
        {
            flippedCards[0]=imgik;
            flippedValues[0]=value;
            flipState=1;
            revealCard(imgik,value);
        }else if (flipState==1&&canFlip)
        {
            canFlip=false;
            moveCount++;
            scoreView.setText(getString(R.string.memory3,moveCount));
            flippedCards[1]=imgik;
            flippedValues[1]=value;
            // Cards pair up when they share a drawable ID. A card cannot be clicked against
            // itself, because revealCard makes it unclickable.
            if(flippedValues[0]==value)
            {
                matchCount++;
                matched=true;
                // moveCount is at least 10 here, since ten matches take ten moves. For example, 20
                // moves adds 108000000/20 = 5400000 to the stored value.
                if(matchCount>=10)
                {
                    // fewer moves give a bigger boost to the stored fun timestamp
                    preferences.edit().putLong("pocetakFun",preferences.getLong("pocetakFun",System.currentTimeMillis())+108000000/moveCount).apply();
                    new Handler(Looper.getMainLooper()).postDelayed(this::celebrate,500);
                    scoreView.setText(getString(R.string.memory6,moveCount));
                    scoreView.setTextColor(Color.GREEN);
                }
            }else
            {
                matched=false;
            }
            // Local copies tie the delayed hide to this pair, even if a later click overwrites
            // flippedCards first.
            ImageView imageView0=flippedCards[0];
            ImageView imageView1=flippedCards[1];
            new Handler(Looper.getMainLooper()).postDelayed(() -> onFlipFinished(imageView0,imageView1),
                    1500);
            flipState=2;
            revealCard(imgik,value);
        }else if(flipState==2)
        {
            // A click while a pair is still showing hides an unmatched pair at once, then starts a
            // new move with this card as the first.
            if(!matched)
            {
                hideCards(flippedCards[0],flippedCards[1]);
            }
            flipState=1;
            flippedCards[0]=imgik;
            flippedValues[0]=value;
            revealCard(imgik,value);
        }
        // Resetting the size and reapplying auto-sizing makes the score text refit after its
        // content changes.
        scoreView.setTextSize(10);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(scoreView,14,30,2,TypedValue.COMPLEX_UNIT_SP);
    }

    private void onFlipFinished(ImageView imageView,ImageView imageView2)
    {
        // If a state-2 click already hid this pair, the first card is clickable again, and
        // hideCards does nothing.
        if(!matched)hideCards(imageView,imageView2);
        canFlip=true;
    }

    private void onRestartClicked(View view)
    {
        showExitDialog(true);
    }

    private void onQuitClicked(View view) {
        showExitDialog(false);
    }

    /**
     * The positive button calls endGame; the negative button does nothing beyond the click sound.
     */
    private void onExitDialogChoice(boolean restart,DialogInterface dialogInterface,int which)
    {
        playSound(R.raw.click);
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:endGame(restart);
            case DialogInterface.BUTTON_NEGATIVE:break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(player!=null)player.release();
        if(adView!=null)adView.destroy();
    }

    private void playSound(int resource)
    {
        // The previous player is released on every call, so only one sound plays. Clicks obey
        // "click_sound", all other sounds obey "game_sound", and both default to on.
        if(player!=null)player.release();
        if((preferences.getBoolean("click_sound",true)&&resource==R.raw.click)||
                (preferences.getBoolean("game_sound",true)&&resource!=R.raw.click))
        {
            player=MediaPlayer.create(this,resource);
            player.start();
            player.setOnCompletionListener(MediaPlayer::release);
        }
    }

    private void loadBanner() {
        adView.setAdUnitId(getString(R.string.bannerId));
        // The banner size comes from MainActivity.getAdSize, and the unit ID from the bannerId
        // string.
        adView.setAdSize(MainActivity.getAdSize(this));
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    void showExitDialog(boolean restart)
    {
        playSound(R.raw.click);
        DialogInterface.OnClickListener dialog=(dialogInterface,which) -> onExitDialogChoice(restart,dialogInterface,which);
        AlertDialog.Builder exitDialog=new AlertDialog.Builder(this);
        View layout=View.inflate(this,R.layout.exit_menu,null);
        TextView textView=layout.findViewById(R.id.memoryExitTitle);
        if(restart)
        {
            textView.setText(R.string.exitTitle2);
        }else
        {
            textView.setText(R.string.exitTitle1);
        }
        exitDialog.setCustomTitle(layout).setMessage(R.string.exitMsg).setPositiveButton(R.string.exitOK,dialog)
                .setNegativeButton(R.string.exitBack,dialog);
        // Once all ten pairs are found, no confirmation is shown and the game ends directly.
        if(matchCount<10)
        {
            exitDialog.show();
        }else
        {
            endGame(restart);
        }
    }

    void celebrate()
    {
        playSound(R.raw.victory);
        // Each card spins three full turns about its Y axis over 1200 ms, with card starts
        // staggered by 125 ms (200*5/8).
        for(int i=0;i<20;i++)
        {
            ObjectAnimator objectAnimator=ObjectAnimator.ofFloat(cards[i],"rotationY",1080);
            objectAnimator.setStartDelay(i*cardDelay*5/8);
            objectAnimator.setDuration(cardDelay*6);
            objectAnimator.start();
        }
    }

    void revealCard(final ImageView imgik,final int value)
    {
        playSound(R.raw.card_flip);
        // Being unclickable marks the card as face up and blocks clicking it again.
        imgik.setClickable(false);

        // The card turns edge-on at 90 degrees, then swaps to its face and continues to 180. The
        // scaleY of -1 undoes the upside-down look that a 180-degree X rotation gives.
        ObjectAnimator animatorX=ObjectAnimator.ofFloat(imgik,"rotationX",90);
        animatorX.setDuration(cardDelay);
        animatorX.start();
        animatorX.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator)
            {
                imgik.setImageResource(value);
                imgik.setScaleY(-1);
                imgik.animate().rotationX(180).setDuration(cardDelay).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled turn still swaps in the face and scale, so the card is not left
                // showing its back while marked face up.
                imgik.setImageResource(value);
                imgik.setScaleY(-1);
            }

            @Override public void onAnimationRepeat(Animator animator) {}
        });
    }

    void hideCards(final ImageView imgik1,final ImageView imgik2)
    {
        // Runs only while the first card is still face up. Both cards become clickable before
        // animating, so they can be chosen again.
        if(!imgik1.isClickable())
        {
            final ObjectAnimator animatorX=ObjectAnimator.ofFloat(imgik1,"rotationX",90);
            final ObjectAnimator animatorY=ObjectAnimator.ofFloat(imgik2,"rotationX",90);
            animatorX.setDuration(cardDelay);
            animatorY.setDuration(cardDelay);
            flippedCards[0].setClickable(true);
            flippedCards[1].setClickable(true);
            animatorX.start();
            animatorY.start();

            animatorX.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    // The back image and normal scale are restored at the edge-on point, then the
                    // cards rotate back to 0.
                    imgik1.setImageResource(R.drawable.pr71);
                    imgik2.setImageResource(R.drawable.pr71);
                    imgik1.setScaleY(1);
                    imgik2.setScaleY(1);
                    imgik1.animate().rotationX(0).setDuration(cardDelay).start();
                    imgik2.animate().rotationX(0).setDuration(cardDelay).start();
                }

                @Override
                public void onAnimationCancel(Animator animator)
                {
                    imgik1.setImageResource(R.drawable.pr71);
                    imgik2.setImageResource(R.drawable.pr71);
                    imgik1.setScaleY(1);
                    imgik2.setScaleY(1);
                }

                @Override public void onAnimationRepeat(Animator animator) {}
            });
        }
    }

    void endGame(boolean restart)
    {
        // The quit button's clickable flag acts as a once-only guard, so a second call from the
        // dialog or the back key does nothing.
        if(!quitButton.isClickable())return;
        quitButton.setClickable(false);
        restartButton.setClickable(false);
        playSound(R.raw.game_end);
        for(int i=0;i<20;i++)
        {
            // Face-up cards, which are unclickable, rotate to 90 and face-down cards to -90.
            // Starts are staggered 75 ms apart (200*3/8), and the direction, index and restart
            // flag go to CardAnimationListener.
            float rotation=90;
            if(cards[i].isClickable())rotation=-90;
            cards[i].setClickable(false);
            ObjectAnimator endGameAnimator=ObjectAnimator.ofFloat(cards[i],"rotationX",rotation);
            endGameAnimator.setStartDelay(i*cardDelay*3/8);
            endGameAnimator.setDuration(cardDelay);
            if(adView!=null)adView.destroy();
            endGameAnimator.start();
            endGameAnimator.addListener(new CardAnimationListener(this,restart,i,rotation));
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back key goes through the quit confirmation instead of closing the activity
        // directly.
        showExitDialog(false);
    }
}
