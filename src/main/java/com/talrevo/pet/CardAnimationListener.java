/*
 * Handles the end of a card's flip animation in MemoryActivity for the card at index. With restart
 * set, it turns the card back to pr71, scaled by startRotation/90, and chains
 * RestartAnimationListener on the reverse rotation. Without restart, only the card at index 19
 * ends the game by opening MainActivity and restarting ProgressService.
 */
package com.talrevo.pet;

import android.animation.Animator;
import android.content.Intent;
import android.os.Build;

class CardAnimationListener implements Animator.AnimatorListener
{
    final MemoryActivity activity;
    final boolean restart;
    final int index;
    final float startRotation;

    CardAnimationListener(MemoryActivity activity,boolean restart,final int index,float startRotation)
    {
        this.activity=activity;
        this.restart=restart;
        this.index=index;
        this.startRotation=startRotation;
    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        if(restart)
        {
            activity.cards[index].setImageResource(R.drawable.pr71);
            // The scale is startRotation/90: 90 gives 1.0, 45 gives 0.5.
            activity.cards[index].setScaleY(startRotation/90);
            // Rotates back by 90 degrees over 200 ms.
            activity.cards[index].animate().rotationXBy(-90).setDuration(200).setListener(new RestartAnimationListener(this));
        }else
        {
            // Only index 19 acts, so the activity switch happens once rather than once per card.
            if (index==19)
            {
                activity.finish();
                Intent main=new Intent(activity.getApplicationContext(), MainActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(main);
                // Stopping before starting makes ProgressService start anew.
                activity.stopService(new Intent(activity.getApplicationContext(),ProgressService.class));
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)activity.startForegroundService(new Intent(activity.getApplicationContext(),ProgressService.class));
                else activity.startService(new Intent(activity.getApplicationContext(),ProgressService.class));
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {
        // A cancelled flip still leaves the card showing pr71 at the same scale as a finished one.
        activity.cards[index].setImageResource(R.drawable.pr71);
        activity.cards[index].setScaleY(startRotation/90);
    }

    @Override public void onAnimationStart(Animator animator) {}
    @Override public void onAnimationRepeat(Animator animator) {}
}
