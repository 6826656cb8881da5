// Stand-in for the HTML5 app runtime's webview, which this plug-in's host hands to each feature call.
package io.dcloud.common.DHInterface;

public interface IWebview {
    /** Runs a JS statement in the page. */
    void executeScript(String script);
}
