/*
 * Tests ProtocolDialog's WebView behaviour: fallback to the backup URL on a load error, the
 * spinner while loading, and the back button that follows history. It also covers using the dialog
 * without the helper. Tests that go through the helper reach the client by asking the Robolectric
 * shadow for the WebViewClient the dialog installed, then drive its callbacks by hand.
 */
package com.obvifen.channel.utils;

import static com.obvifen.channel.utils.DialogTests.host;
import static com.obvifen.channel.utils.DialogTests.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ProtocolDialogTest {

    private WebView web;
    private WebViewClient client;

    /**
     * Ids 11 and 22 reappear in the expected backup URL.
     */
    private void showThroughHelper() {
        ComLoginHelper.getInstance().showProtocolDialog(host(), "11", "22", new DialogTests.Calls());
        web = view("obvifen_common_protocol_content_web");
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * WebResourceRequest is an interface, so a dynamic proxy supplies it. getUrl returns the page
     * now loading and isForMainFrame is true, so the error counts as a failure of the main page.
     * Any other boolean method answers false and everything else null.
     */
    private void failToLoad() {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(web.getUrl());
                    case "isForMainFrame" -> true;
                    default -> method.getReturnType() == boolean.class ? false : null;
                });
        // ERROR_CONNECT with a short description imitates an unreachable server.
        client.onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "connect failed";
            }
        });
    }

    @Test
    public void failingPrimaryPageLoadsTheBackupOnce() {
        showThroughHelper();
        failToLoad();
        String backup = "https://protocol-backup.example/api/protocol/index.html?game_id=11&ditch_id=22";
        assertEquals(backup, web.getUrl());

        // A failure of the backup itself does not switch again, so the backup URL stays and no
        // loop starts.
        failToLoad();
        assertEquals(backup, web.getUrl());
    }

    @Test
    public void spinnerShowsWhilePageLoads() {
        showThroughHelper();
        View bar = view("obvifen_common_protocol_content_bar");
        // While a page loads, the spinner is visible and the WebView hidden. onPageFinished
        // reverses both.
        client.onPageStarted(web, web.getUrl(), null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        client.onPageFinished(web, web.getUrl());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void backButtonFollowsTheHistory() {
        showThroughHelper();
        View back = view("obvifen_common_protocol_back_ly");
        assertEquals(View.GONE, back.getVisibility());
        // Returning false lets the WebView load the link itself, and following a link reveals the
        // back control.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://protocol.example/terms.html"));
        assertEquals(View.VISIBLE, back.getVisibility());

        // With three history entries, the first back click still leaves history, so the control
        // stays visible. After the second click, canGoBack is false and the control hides.
        shadowOf(web).pushEntryToHistory("https://protocol.example/a.html");
        shadowOf(web).pushEntryToHistory("https://protocol.example/b.html");
        shadowOf(web).pushEntryToHistory("https://protocol.example/c.html");
        back.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertFalse(web.canGoBack());
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void dialogAloneLoadsItsUrlAndNeedsACallback() {
        // Built directly, without the helper, so it loads only the URL given to loadProtocolUrl.
        ProtocolDialog protocolDialog = new ProtocolDialog(host(), true);
        protocolDialog.loadProtocolUrl("https://protocol.example/own.html");
        protocolDialog.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://protocol.example/own.html", ((WebView) view("obvifen_common_protocol_content_web")).getUrl());

        // Agree with no callback set does nothing, and the dialog stays open.
        view("obvifen_common_protocol_agree_btn").performClick();
        assertTrue(dialog.isShowing());

        DialogTests.Calls calls = new DialogTests.Calls();
        protocolDialog.setIProtocolDialogCallback(calls);
        view("obvifen_common_protocol_agree_btn").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, calls.confirms);

        // Showing again and dismissing leaves the dialog closed.
        protocolDialog.show();
        protocolDialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
