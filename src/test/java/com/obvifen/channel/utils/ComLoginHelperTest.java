/*
 * Runs ComLoginHelper.showProtocolDialog against Robolectric hosts and checks the resulting
 * dialog, callbacks, stored preference and URLs. The helper reads the flag
 * qd_common_protocol_state in preferences QdCommonSdk, where true, the default, means ask.
 * Agreeing stores false, and a stored false skips the dialog and confirms at once. Each test
 * starts with fresh Robolectric state, so the latest dialog and the toast count begin empty.
 */
package com.obvifen.channel.utils;

import static com.obvifen.channel.utils.DialogTests.host;
import static com.obvifen.channel.utils.DialogTests.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obvifen.channel.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComLoginHelperTest {

    /**
     * One helper shared by every test, so its ids come from whichever call ran last.
     */
    private final ComLoginHelper helper = ComLoginHelper.getInstance();
    private final DialogTests.Calls calls = new DialogTests.Calls();

    @Test
    public void firstStartAsksAndAgreementIsRemembered() {
        Activity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = view("obvifen_common_protocol_content_web");
        assertEquals("https://protocol.example/api/protocol/index.html?game_id=" + ExampleHostActivity.GAME_ID
                + "&ditch_id=" + ExampleHostActivity.DITCH_ID, web.getUrl());

        view("obvifen_common_protocol_agree_btn").performClick();
        assertFalse(dialog.isShowing());
        // Reading with default true makes the assertion fail unless agreement actually wrote
        // false.
        assertFalse(activity.getSharedPreferences("QdCommonSdk", 0).getBoolean("qd_common_protocol_state", true));
        assertEquals(1, ShadowToast.shownToastCount());

        // A second host finds false stored, so no new dialog appears, and onConfirm runs directly
        // to show a second toast.
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelClosesStoresNothingAndAsksAgain() {
        Activity activity = host();
        helper.showProtocolDialog(activity, "1", "2", calls);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Neither back nor an outside touch may close the dialog: only the two buttons decide.
        dialog.onBackPressed();
        // ACTION_OUTSIDE at time 0, position 0,0 with no meta state stands in for a tap outside
        // the window.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog.isShowing());

        view("obvifen_common_protocol_cancel_btn").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, calls.cancels);
        assertEquals(0, calls.confirms);
        // Cancel writes nothing, so the flag keeps its default true and the next call asks again.
        assertTrue(helper.getIsConfirmProtocol(activity));

        helper.showProtocolDialog(activity, "1", "2", calls);
        // Every call builds a fresh dialog rather than reshowing the closed one.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void portraitSizesTheContentBlockAndLandscapeKeepsTheLayout() {
        Activity activity = host();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        helper.showProtocolDialog(activity, "1", "2", calls);
        LinearLayout content = view("obvifen_common_protocol_content_ly");
        // Integer arithmetic divides before multiplying: a height of 1001 gives 200 * 2 = 400.
        assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels / 5 * 2, content.getLayoutParams().height);
        // Portrait also swaps in the p_bg drawable, looked up by name in the host package.
        assertEquals(activity.getResources().getIdentifier("qd_common_protocol_dialog_p_bg", "drawable", activity.getPackageName()),
                shadowOf(content.getBackground()).getCreatedFromResId());

        // Both landscape constants must leave the content block unsized, height 0 and no
        // background.
        for (int orientation : new int[] {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE}) {
            activity.setRequestedOrientation(orientation);
            helper.showProtocolDialog(activity, "1", "2", calls);
            content = view("obvifen_common_protocol_content_ly");
            assertEquals(0, content.getLayoutParams().height);
            assertNull(content.getBackground());
        }
    }

    @Test
    public void storedAnswerDecidesWhetherToAsk() {
        Activity activity = host();
        // A new host has nothing stored, so the helper reports true, meaning it will ask.
        assertTrue(helper.getIsConfirmProtocol(activity));

        // Stored false: no dialog is created and onConfirm fires immediately.
        helper.setIsConfirmProtocol(activity, false);
        helper.showProtocolDialog(activity, "1", "2", calls);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, calls.confirms);

        // Setting true again brings the dialog back, and confirms stays at 1 because nothing was
        // clicked.
        helper.setIsConfirmProtocol(activity, true);
        helper.showProtocolDialog(activity, "1", "2", calls);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, calls.confirms);
    }

    @Test
    public void urlsCarryTheIdsOfTheLastCall() {
        Activity activity = host();
        helper.showProtocolDialog(activity, "1", "2", calls);
        helper.showProtocolDialog(activity, "30", "40", calls);
        // Both URLs are rebuilt from the ids of the latest showProtocolDialog call, 30 and 40, not
        // the first.
        assertEquals("https://protocol.example/api/protocol/index.html?game_id=30&ditch_id=40", helper.getProtocolUrl(activity));
        assertEquals("https://protocol-backup.example/api/protocol/index.html?game_id=30&ditch_id=40", helper.getProtocolBackupUrl(activity));
    }

    /** A host whose package holds none of the dialog's resources. */
    public static class OtherPackageActivity extends Activity {
        /**
         * Reporting another package makes every resource lookup by name miss in that package.
         */
        @Override
        public String getPackageName() {
            return "com.other.game";
        }
    }

    @Test
    public void failingDialogConfirms() {
        // When the dialog cannot be built, the helper shows nothing and calls onConfirm, so the
        // game is not blocked.
        helper.showProtocolDialog(Robolectric.buildActivity(OtherPackageActivity.class).setup().get(), "1", "2", calls);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, calls.confirms);
    }
}
