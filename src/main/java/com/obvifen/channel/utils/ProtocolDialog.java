/*
 * Shows the protocol page in a borderless, non-cancelable dialog whose layout and views are looked
 * up by resource name at runtime, and reports the user's choice through IProtocolDialogCallback.
 * ComLoginHelper constructs it, loads the primary URL, sets the callback and calls show, in that
 * order. A WebViewClient swaps the loading bar and the page on each load, reveals the back button
 * once a link is followed, and switches to the backup URL when the primary page fails. Agreeing
 * stores the flag in ComLoginHelper so later calls skip the dialog.
 */
package com.obvifen.channel.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ProtocolDialog {

    private Dialog protocolDialog;
    private WebView contentWebView;
    private LinearLayout backLayout;
    private ProgressBar loadingBar;
    private IProtocolDialogCallback dialogCallback;
    private Activity mActivity;

    public ProtocolDialog(Activity context, boolean isLandscape) {
        mActivity = context;
        // 初始化dialog
        protocolDialog = new Dialog(context);
        // Inflated with no parent, so the root's own layout params are dropped until
        // setContentView attaches it.
        View view = getResApkLayoutView(context, "qd_common_protocol_dialog");

        // 找到各个控件
        LinearLayout contentLayout = view.findViewById(getViewId(context, "obvifen_common_protocol_content_ly"));
        backLayout = view.findViewById(getViewId(context, "obvifen_common_protocol_back_ly"));
        loadingBar = view.findViewById(getViewId(context, "obvifen_common_protocol_content_bar"));
        contentWebView = view.findViewById(getViewId(context, "obvifen_common_protocol_content_web"));
        LinearLayout cancelLayout = view.findViewById(getViewId(context, "obvifen_common_protocol_cancel_btn"));
        LinearLayout agreeLayout = view.findViewById(getViewId(context, "obvifen_common_protocol_agree_btn"));

        // 点击控件的响应函数
        backLayout.setOnClickListener(backOnClickListener);
        cancelLayout.setOnClickListener(cancelOnClickListener);
        agreeLayout.setOnClickListener(agreeOnClickListener);

        // 设置webview的webviewclient
        contentWebView.setWebViewClient(webViewClient);

        // 设置dialog的ui
        protocolDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        protocolDialog.setCanceledOnTouchOutside(false);
        // With cancelable off, neither the back key nor outside taps close it; only the cancel and
        // agree buttons dismiss it, and only when a callback is set.
        protocolDialog.setCancelable(false);
        protocolDialog.setContentView(view);
        protocolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        protocolDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Portrait only: the content area gets full width, two fifths of the screen height and the
        // portrait background, while landscape keeps the layout's own sizes.
        if (!isLandscape) {
            int contentWidth = LinearLayout.LayoutParams.FILL_PARENT;
            int contentHeight = getContentPHeight();
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(contentWidth, contentHeight);
            contentLayout.setLayoutParams(contentParams);
            contentLayout.setBackgroundResource(getDrawableId(context, "qd_common_protocol_dialog_p_bg"));

            Window window = protocolDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            wl.x = 0;
            wl.y = displayMetrics.heightPixels;
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Exceptions from Dialog.show are printed and swallowed, so the caller never sees a failed
     * show.
     */
    public void show() {
        try {
            if (protocolDialog != null) {
                protocolDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new load, which fires onPageStarted and hides the page again until
     * onPageFinished.
     */
    public void loadProtocolUrl(String url) {
        if (contentWebView != null) {
            Log.d("ProtocolDialog", "loadProtocolUrl " + url);
            contentWebView.loadUrl(url);
        }
    }

    public void setIProtocolDialogCallback(IProtocolDialogCallback callback) {
        dialogCallback = callback;
    }

    /**
     * Does nothing when the dialog is not showing, so it can be called more than once.
     */
    public void dismiss() {
        try {
            if (protocolDialog != null) {
                if (protocolDialog.isShowing()) {
                    protocolDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("ProtocolDialog", "shouldOverrideUrlLoading " + url);
            backLayout.setVisibility(View.VISIBLE);
            return false;
        }

        // Only this API 23 overload is overridden, so on older devices a failed primary page gets
        // no backup.
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("ProtocolDialog", "onReceivedError " + error.getDescription());
            // Switches to the backup only when the failing page is the primary URL, so a failing
            // backup does not reload again. The URL is rebuilt from the current IDs and must equal
            // the one loaded. A failed subresource leaves the page as it is.
            if (request.isForMainFrame() && ComLoginHelper.getInstance().getProtocolUrl(mActivity).equals(view.getUrl())) {
                loadProtocolUrl(ComLoginHelper.getInstance().getProtocolBackupUrl(mActivity));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The page becomes visible only once loading ends; onPageStarted reverses this at each
            // new load.
            super.onPageFinished(view, url);
            loadingBar.setVisibility(View.GONE);
            contentWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingBar.setVisibility(View.VISIBLE);
            contentWebView.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener backOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes back one step and hides the button when no earlier page remains, for example
            // after following one link and pressing back once.
            if (contentWebView != null && contentWebView.canGoBack()) {
                contentWebView.goBack();
                if (!contentWebView.canGoBack()) {
                    backLayout.setVisibility(View.GONE);
                }
            }
        }
    };


    private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a callback the button does nothing and the dialog stays up, since it cannot
            // be cancelled any other way.
            if (dialogCallback != null) {
                dismiss();
                dialogCallback.onCancel();
            }
        }
    };

    private View.OnClickListener agreeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialogCallback != null) {
                dismiss();
                // False is the stored value for agreed, and it is written before onConfirm so the
                // next showProtocolDialog skips the dialog.
                ComLoginHelper.getInstance().setIsConfirmProtocol(mActivity, false);
                dialogCallback.onConfirm();
            }
        }
    };

    private View getResApkLayoutView(Context context, String layoutName) {
        return LayoutInflater.from(context).inflate(getLayoutId(context, layoutName), null, false);
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app's package.
     */
    private int getLayoutId(Context context, String params) {
        return context.getResources().getIdentifier(params, "layout", context.getPackageName());
    }

    private int getViewId(Context context, String params) {
        return context.getResources().getIdentifier(params, "id", context.getPackageName());
    }

    private int getDrawableId(Context context, String params) {
        return context.getResources().getIdentifier(params, "drawable", context.getPackageName());
    }

    /**
     * Uses the system display metrics, and the integer division runs before the multiply, so a
     * height of 1921 gives 384 * 2 = 768 pixels.
     */
    private int getContentPHeight() {
        DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
        return m.heightPixels / 5 * 2;
    }

    private int getContentLHeight() {
        DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
        return m.heightPixels / 5 * 2;
    }

    private int getContentLWidth() {
        DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
        return m.heightPixels / 5 * 2;
    }

    /**
     * onConfirm follows agreement or the skip paths in ComLoginHelper; onCancel follows the cancel
     * button, after the dialog is dismissed.
     */
    public interface IProtocolDialogCallback {
        void onConfirm();

        void onCancel();
    }
}
