// Stand-in for the HTML5 app runtime's callback helper: it turns a result into the JS statement that calls
// the page's callback and hands it to the webview.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        execCallback(webview, callbackId, message, status, false, keepCallback);
    }

    /** isJson sends message as it is; otherwise it is sent as a JS string. */
    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson,
                                    boolean keepCallback) {
        send(webview, callbackId, isJson ? message : JSONObject.quote(message), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, long message, int status, boolean keepCallback) {
        send(webview, callbackId, String.valueOf(message), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, double message, int status, boolean keepCallback) {
        send(webview, callbackId, String.valueOf(message), status, keepCallback);
    }

    private static void send(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        if (webview != null) {
            webview.executeScript("window.nativeCallback(" + JSONObject.quote(callbackId) + ", " + status + ", "
                    + message + ", " + keepCallback + ");");
        }
    }
}
