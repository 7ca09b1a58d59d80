/*
 * Robolectric tests for LimitPayActivity that launch it and read its views directly. open builds
 * the Intent with an optional "message" extra and drives the activity through setup. The first
 * test checks three things: HTML in the message is rendered as plain styled text, back leaves the
 * screen open, and only the submit button finishes it and logs a close callback. The second test
 * checks that a missing extra falls back to built-in text.
 */
package com.calvalio.limit_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.base.commonlib.callback.CallbackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LimitPayActivityTest {

    private static LimitPayActivity open(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LimitPayActivity.class);
        // With null the extra is left out entirely, which is the case the second test relies on
        // for the bundled text.
        if (message != null) {
            intent.putExtra("message", message);
        }
        // setup drives create, start and resume, so the views are bound before the caller reads
        // them.
        return Robolectric.buildActivity(LimitPayActivity.class, intent).setup().get();
    }

    @Test
    public void messageShowsAsHtmlAndOnlySubmitCloses() {
        LimitPayActivity activity = open("Spending is <b>limited</b> today.");
        // The bold tag disappears from the visible text, so the expected string has no markup.
        assertEquals("Spending is limited today.", activity.contentText.getText().toString());
        assertEquals("Notice", activity.smallTitleText.getText().toString());
        assertEquals(View.VISIBLE, activity.smallLogoLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.backButton.getVisibility());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.submitButton.performClick();
        assertTrue(activity.isFinishing());
        // The close callback is the first entry under CallbackManager's tag, carrying an empty
        // Bundle.
        assertEquals("cb_pay_close Bundle[{}]", ShadowLog.getLogsForTag(CallbackManager.TAG).get(0).msg);
    }

    @Test
    public void noMessageShowsTheBundledText() {
        assertEquals("Payment is limited for this account.", open(null).contentText.getText().toString());
    }
}
