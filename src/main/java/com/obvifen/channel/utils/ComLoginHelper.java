/*
 * Decides from a flag in private shared preferences whether the protocol dialog must be shown, and
 * builds the primary and backup protocol URLs from the game and channel IDs given to
 * showProtocolDialog. A stored true, or no value yet, means not agreed, and ProtocolDialog writes
 * false on agreement. The IDs live on one lazily created instance, so showProtocolDialog must run
 * before the URL getters return that call's IDs.
 */
package com.obvifen.channel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Log;

public class ComLoginHelper {

    private static ComLoginHelper instance;

    /**
     * Creates the shared instance on first use, without locking; ProtocolDialog reaches the same
     * IDs through it.
     */
    public static ComLoginHelper getInstance() {
        if (instance == null) {
            instance = new ComLoginHelper();
        }
        return instance;
    }

    public final String ProtocolUrl = "https://protocol.example/api/protocol/index.html?";
    public final String ProtocolUrl_backup = "https://protocol-backup.example/api/protocol/index.html?";

    private String gameID = "";
    private String ditchID = "";

    /**
     * Only the two fixed-landscape requested orientations count; portrait or unspecified give
     * false, while an exception keeps the default true.
     */
    private boolean isLandScape(Activity activity) {
        boolean isLandscape = true;
        try {
            int orientation = activity.getRequestedOrientation();
            isLandscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } catch (Exception e) {
            Log.e("ComLoginHelper", e.getMessage(), e);
        }
        return isLandscape;
    }

    public String getProtocolUrl(Activity activity) {
        return getUrl(activity, ProtocolUrl);
    }

    public String getProtocolBackupUrl(Activity activity) {
        return getUrl(activity, ProtocolUrl_backup);
    }

    /**
     * The base already ends in '?', so IDs 12 and 3 give base + "game_id=12&ditch_id=3"; the
     * values are not URL-encoded.
     */
    private String getUrl(Activity activity, String baseUrl) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        url.append("game_id=" + gameID);
        url.append("&ditch_id=" + ditchID);

        return url.toString();
    }

    /**
     * The IDs are stored first so the dialog's error handler rebuilds the same URL. When agreement
     * is already stored, or anything throws, onConfirm runs at once and no dialog is shown.
     */
    public void showProtocolDialog(Activity activity, String gameID, String ditchID, ProtocolDialog.IProtocolDialogCallback callback) {
        try {
            this.gameID = gameID;
            this.ditchID = ditchID;
            Log.d("ComLoginHelper", "gameID=" + gameID + " " + "ditchID=" + ditchID);
            if (!getIsConfirmProtocol(activity)) {
                Log.d("ComLoginHelper", "已经同意隐私协议");
                callback.onConfirm();
                return;
            }
            ProtocolDialog protocolDialog = new ProtocolDialog(activity, isLandScape(activity));
            protocolDialog.loadProtocolUrl(getProtocolUrl(activity));
            protocolDialog.setIProtocolDialogCallback(callback);
            protocolDialog.show();
        } catch (Exception e) {
            Log.e("ComLoginHelper", e.getMessage(), e);
            callback.onConfirm();
        }
    }

    public Boolean getIsConfirmProtocol(Context context) {
        SharedPreferences sp = context.getSharedPreferences("QdCommonSdk", Context.MODE_PRIVATE);
        return sp.getBoolean("qd_common_protocol_state", true);
    }

    public void setIsConfirmProtocol(Context context, boolean state) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("QdCommonSdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("qd_common_protocol_state", state);
        editor.apply();
    }
}
