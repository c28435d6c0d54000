// Stand-in for the io.dcloud app runtime's IWebview: the page that a JS feature is called from.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.webkit.WebView;

public interface IWebview {
    Activity getActivity();

    WebView obtainWebview();

    /** Hands the page a callback. */
    void callback(String callbackId, int status, String message, boolean keep);
}
