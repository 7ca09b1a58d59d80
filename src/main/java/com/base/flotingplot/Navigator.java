/*
 * Contract for managing a stack of scenes: push with optional layout params and tag, and pop the
 * top scene, a given scene or a class. It also covers hiding and showing by instance or class,
 * looking up by class, checking visibility, hiding everything and disposing.
 */
package com.base.flotingplot;

import android.view.ViewGroup;

public interface Navigator {
    <T extends ViewScene> void push(T scene);
    <T extends ViewScene> void push(T scene, ViewGroup.LayoutParams layoutParams);
    <T extends ViewScene> void push(T scene, ViewGroup.LayoutParams layoutParams, Object tag);
    void pop();
    void pop(ViewScene scene);
    <T extends Class<? extends ViewScene>> void pop(T tag);
    <T extends Class<? extends ViewScene>> void hide(T tag);
    void hide(ViewScene scene);
    <T extends Class<? extends ViewScene>> void show(T tag);
    void show(ViewScene scene);
    <T extends ViewScene> T get(Class<T> tag);
    <T extends Class<? extends ViewScene>> boolean has(T tag);
    void hideAll();
    boolean isShowing(Class<? extends ViewScene> tag);
    boolean isShowing(ViewScene scene);

    void dispose();
}
