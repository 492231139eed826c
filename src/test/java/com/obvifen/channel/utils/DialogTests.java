/*
 * Shared fixtures for the dialog tests. Calls counts callbacks, host builds a plain activity
 * through its full lifecycle, and view finds a widget in the latest shown dialog by its resource
 * name.
 */
package com.obvifen.channel.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the test classes share: a host, a callback that counts its calls, the dialog's views. */
final class DialogTests {

    /**
     * Counters start at 0 for each instance, so the tests assert exact call counts.
     */
    static class Calls implements ProtocolDialog.IProtocolDialogCallback {
        int confirms;
        int cancels;

        @Override
        public void onConfirm() {
            confirms++;
        }

        @Override
        public void onCancel() {
            cancels++;
        }
    }

    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The view of the latest dialog whose id has this name in the host package. */
    static <T extends View> T view(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looks the id up in the package of the dialog's own context, so the name must exist
        // there.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }
}
