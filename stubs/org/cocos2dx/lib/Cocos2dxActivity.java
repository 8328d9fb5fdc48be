// Stand-in for cocos2d-x's engine activity, which no registry serves; the engine is not rebuilt here.
// It is a plain Activity whose getContext() answers the running activity.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only records the context, unlike cocos2d-x, which also loads native libraries and builds
        // its GL view.
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
