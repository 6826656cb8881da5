/*
 * Returns the app's distribution channel name, read through the Umeng analytics configuration, to
 * a page callback.
 */
package com.cysavio.app.plusplugin;

import com.umeng.analytics.AnalyticsConfig;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class ToolPlus extends StandardFeature {

    /**
     * Index 0 holds the callback ID; the channel is sent back once with OK status.
     */
    public void getChannnel(final IWebview pWebview, JSONArray array) {
        String channelName = AnalyticsConfig.getChannel(getDPluginContext());
        String jscallbackid = array.optString(0);
        JSUtil.execCallback(pWebview, jscallbackid, channelName, JSUtil.OK, false);
    }
}
