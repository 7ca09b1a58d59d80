/*
 * Init, update and dispose lifecycle for a scene that also acts as an Observer.
 */
package com.base.flotingplot;

import java.util.Observer;

public interface Scene extends Observer {
    void doInit();
    void doUpdate();
    void doDispose();
}
