/*
 * Runs after a card's reverse rotation ends. Only the card at index 19 acts: it finishes
 * MemoryActivity and starts a fresh MemoryActivity, which restarts the game. Every other index
 * does nothing.
 */
package com.talrevo.pet;

import android.animation.Animator;
import android.content.Intent;

class RestartAnimationListener implements Animator.AnimatorListener
{
    final CardAnimationListener cardListener;

    RestartAnimationListener(CardAnimationListener cardListener)
    {
        this.cardListener=cardListener;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if(cardListener.index==19)
        {
            cardListener.activity.finish();
            // Zero transitions here and after startActivity, together with
            // FLAG_ACTIVITY_NO_ANIMATION, suppress both the exit and the entry animation.
            cardListener.activity.overridePendingTransition(0, 0);
            Intent memoryActivity=new Intent(cardListener.activity.getApplicationContext(),MemoryActivity.class);
            memoryActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
            cardListener.activity.startActivity(memoryActivity);
            cardListener.activity.overridePendingTransition(0, 0);
        }
    }

    @Override public void onAnimationStart(Animator animator) {}
    @Override public void onAnimationCancel(Animator animator) {}
    @Override public void onAnimationRepeat(Animator animator) {}
}
