/*
 * Stand-in for the publisher SDK's generic two-way callback.
 */
package com.calvalio.pub;

public interface Callback<S, F> {
    void onSuccess(S data);

    void onFailed(F data);
}
