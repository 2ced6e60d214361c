/*
 * Shadows Activity's showDialog and removeDialog so that both run the framework's own Activity
 * code. The @Direct methods of Real, reached through reflector on realActivity, call past the
 * shadow, so the call does not come back here. All other ShadowActivity behaviour is inherited.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's managed dialogs, which the screens rely on: Robolectric's Activity prepares a
 * dialog only when it creates it and forgets a removed one without dismissing it, where
 * Android prepares it on every showDialog and dismisses it on removeDialog.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
