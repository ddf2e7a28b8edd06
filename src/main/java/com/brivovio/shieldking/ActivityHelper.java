package com.brivovio.shieldking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the game-over message with the choices that GamePlayActivity's handler polls: Retry sets
 * retrySelected, Exit exitSelected, and Share shareRequested, after which the message comes back
 * so that Retry or Exit can still be chosen.
 */
public class ActivityHelper
{
    private final Activity activity;

    public ActivityHelper(Activity activity)
    {
        this.activity = activity;
    }

    // Type 2, the one every caller passes, is the game-over message.
    public void showMessage(final String message, final String title, final int type)
    {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
            .setPositiveButton(R.string.b_retry, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    SplashActivity.retrySelected = true;
                }
            })
            .setNegativeButton(R.string.b_exit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    SplashActivity.exitSelected = true;
                }
            })
            .setNeutralButton(R.string.b_share, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    SplashActivity.shareRequested = true;
                    showMessage(message, title, type);
                }
            })
            .show();
    }
}
