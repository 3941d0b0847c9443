/*
 * Shadows Activity so that showDialog and dismissDialog call the real Activity methods instead of
 * ShadowActivity's versions. The real managed-dialog code then runs, including onCreateDialog and
 * onPrepareDialog.
 */
package com.selvavel.roqia_almass;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's activities, for every test (robolectric.properties): dialogs managed as Android does,
 * prepared at each show and restored on recreate.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        // directlyOn invokes Activity's own implementation on realActivity, bypassing this shadow.
        return Shadow.directlyOn(realActivity, Activity.class, "showDialog", from(int.class, id), from(Bundle.class, args));
    }

    @Implementation
    protected void dismissDialog(int id)
    {
        Shadow.directlyOn(realActivity, Activity.class, "dismissDialog", from(int.class, id));
    }
}
