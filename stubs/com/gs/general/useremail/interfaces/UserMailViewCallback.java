/*
 * Stand-in for the publisher SDK's mail view callback.
 */
package com.gs.general.useremail.interfaces;

import android.os.Bundle;

public interface UserMailViewCallback {
    void onUserMailViewClosed(Bundle data);
}
