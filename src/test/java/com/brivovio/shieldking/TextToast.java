package com.brivovio.shieldking;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's toast has no view; the platform gives an app that targets SDK 28 a text toast
 * whose view is a layout holding the TextView, which GamePlayActivity resizes. This gives it one.
 */
@Implements(Toast.class)
public class TextToast extends ShadowToast
{
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration)
    {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        return toast;
    }
}
