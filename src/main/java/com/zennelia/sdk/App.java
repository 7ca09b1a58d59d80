/*
 * Application subclass that runs the base class's own startup and then passes itself to
 * GSCPubCommon.applicationAttach.
 */
package com.zennelia.sdk;

import com.ace.gshell.AceApplication;
import com.calvalio.pub.GSCPubCommon;

public class App extends AceApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        GSCPubCommon.applicationAttach(this);
    }

}
