// Stand-in for the io.dcloud app runtime's JSUtil.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keep) {
        webview.callback(callbackId, status, message.toString(), keep);
    }
}
