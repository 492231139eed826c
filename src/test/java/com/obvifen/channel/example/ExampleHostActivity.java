/*
 * Shows the privacy protocol dialog from onCreate through the shared ComLoginHelper instance. On
 * agreement it shows a toast, and on cancel it finishes. The tests build this activity with
 * Robolectric and rebuild the expected dialog URL from its two public ids.
 */
package com.obvifen.channel.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.obvifen.channel.utils.ComLoginHelper;
import com.obvifen.channel.utils.ProtocolDialog;

/**
 * Example host: before login it asks for agreement to the privacy protocol, goes on when the
 * player agrees and finishes when the player cancels. Robolectric runs it in the tests.
 */
public class ExampleHostActivity extends Activity {

    /**
     * Public so the tests can rebuild the expected query string, game_id=1001&ditch_id=7.
     */
    public static final String GAME_ID = "1001";
    public static final String DITCH_ID = "7";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComLoginHelper.getInstance().showProtocolDialog(this, GAME_ID, DITCH_ID, new ProtocolDialog.IProtocolDialogCallback() {
            @Override
            public void onConfirm() {
                // The game would go on to its login here.
                Toast.makeText(ExampleHostActivity.this, "protocol agreed", Toast.LENGTH_SHORT).show();
            }

            // Closing the host on cancel means the game never goes on to its login without
            // agreement.
            @Override
            public void onCancel() {
                finish();
            }
        });
    }
}
