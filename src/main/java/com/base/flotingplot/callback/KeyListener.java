/*
 * Callback receiving each dispatched KeyEvent together with its SceneRoot.
 */
package com.base.flotingplot.callback;

import android.view.KeyEvent;

import com.base.flotingplot.SceneRoot;

public interface KeyListener {

    boolean dispatchKeyEvent(SceneRoot sceneRoot, KeyEvent event);

}
