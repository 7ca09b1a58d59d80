/*
 * Stand-in for the publisher's application shell. It only has to be an Application whose
 * onCreate the game's App extends.
 */
package com.ace.gshell;

import android.app.Application;

public class AceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
