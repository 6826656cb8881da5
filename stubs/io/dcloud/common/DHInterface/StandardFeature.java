// Stand-in for the HTML5 app runtime's feature base class: the host creates each feature and hands it the Context.
package io.dcloud.common.DHInterface;

import android.content.Context;

public class StandardFeature {
    private Context context;

    public void setDPluginContext(Context context) {
        this.context = context;
    }

    public Context getDPluginContext() {
        return context;
    }
}
