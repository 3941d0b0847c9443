/*
 * Builds an alert dialog titled with the app name, showing a fixed message. Its OK button has a
 * null listener, so a tap only dismisses it. The caller must still show the dialog.
 */
package com.selvavel.roqia_almass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialog 0: the app's welcome, shown on its first start.
 */
public final class AppDialogs
{
    private AppDialogs()
    {
    }

    public static Dialog create(Activity activity)
    {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
