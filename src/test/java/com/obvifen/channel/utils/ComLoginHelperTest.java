package com.obvifen.channel.utils;

import static com.obvifen.channel.utils.DialogTests.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.obvifen.channel.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComLoginHelperTest {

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
        assertFalse(activity.getSharedPreferences("QdCommonSdk", 0).getBoolean("qd_common_protocol_state", true));
        assertEquals(1, ShadowToast.shownToastCount());

        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
