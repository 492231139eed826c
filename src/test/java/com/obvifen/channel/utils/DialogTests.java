package com.obvifen.channel.utils;

import android.app.Dialog;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

/** What the test classes share: the dialog's views. */
final class DialogTests {

    /** The view of the latest dialog whose id has this name in the host package. */
    static <T extends View> T view(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }
}
