/*
 * Robolectric tests of the static BiliSDK entry points, observed through the messages UnityPlayer
 * logs under its tag. setUp gives every test a fresh activity, clears isInit and the paid switch,
 * and zeroes the private lastShowTime field by reflection. This matters because that state is
 * static and would otherwise carry over between tests. unityMessage finds the last payload sent
 * for a method on the Target_Camera object, so each test asserts on callbacks by method name. The
 * cases cover init gating, login state, account closing, agreements and customer service, pay, the
 * shared toast and dialog throttle, and a null error.
 */
package com.zennelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.calvalio.pub.GSCPubCommon;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BiliSDKTest {

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BiliSDK.isInit = false;
        GSCPubCommon.setPaidForTest(false);
        // Zeroing lastShowTime lets the first toast or dialog in each test start outside the
        // throttle.
        Field lastShowTime = BiliSDK.class.getDeclaredField("lastShowTime");
        lastShowTime.setAccessible(true);
        lastShowTime.setLong(null, 0L);
    }

    /** The last message Unity got for the method, or null. */
    public static String unityMessage(String method) {
        // Entries read as target.method: payload, so everything after the prefix is the payload;
        // an empty payload gives "" while a method never called gives null.
        String prefix = BSGameSdkCallBack.Target_Camera + "." + method + ": ";
        String found = null;
        // found is overwritten on every match so the latest wins, which tests that call the same
        // method twice need.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                found = item.msg.substring(prefix.length());
            }
        }
        return found;
    }

    @Test
    public void initSucceedsAndEntriesWaitForIt() {
        // Before init, login and isLogin send nothing to Unity, while getChannelId still answers
        // 0.
        BiliSDK.login();
        BiliSDK.isLogin();
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
        assertEquals("0", BiliSDK.getChannelId());

        BiliSDK.init();
        assertEquals("", unityMessage("onInitSuccess"));
        BiliSDK.isLogin();
        // After init, isLogin answers even though login was not called.
        assertTrue(unityMessage("onIsLoginSuccess") != null);
    }

    @Test
    public void initFailsWithoutActivity() {
        // Without a current activity, init reports failure and isInit stays false.
        UnityPlayer.currentActivity = null;
        BiliSDK.init();
        assertEquals("", unityMessage("onInitFailure"));
        assertFalse(BiliSDK.isInit);
    }

    @Test
    public void loginSendsTheAccount() throws Exception {
        BiliSDK.init();
        BiliSDK.login();
        JSONObject login = new JSONObject(unityMessage("onLoginSuccess"));
        // getString throws on a missing key, so each listed field must be present as well as
        // non-empty.
        for (String key : new String[]{"uid", "username", "access_token", "expire_times", "refresh_token", "nickname"}) {
            assertFalse(key, login.getString(key).isEmpty());
        }
    }

    @Test
    public void isLoginFollowsLogout() throws Exception {
        BiliSDK.init();
        BiliSDK.login();
        BiliSDK.isLogin();
        assertTrue(new JSONObject(unityMessage("onIsLoginSuccess")).getBoolean("logined"));
        BiliSDK.logout();
        assertEquals("", unityMessage("onLogoutSuccess"));
        BiliSDK.isLogin();
        assertFalse(new JSONObject(unityMessage("onIsLoginSuccess")).getBoolean("logined"));
    }

    @Test
    public void closeAccountNeedsASignedInAccount() throws Exception {
        BiliSDK.init();
        // Logging out first makes closeAccount fail with ERROR_NOT_LOGIN; after login the same
        // JSON comes back unchanged as the success payload.
        BiliSDK.logout();
        BiliSDK.closeAccount("{\"role_id\":\"r1\"}");
        assertEquals(GSCPubCommon.ERROR_NOT_LOGIN, new JSONObject(unityMessage("onCloseAccountFailure")).getInt("code"));
        BiliSDK.login();
        BiliSDK.closeAccount("{\"role_id\":\"r1\"}");
        assertEquals("{\"role_id\":\"r1\"}", unityMessage("onCloseAccountSuccess"));
    }

    @Test
    public void agreementsAndCustomerServiceAnswer() throws Exception {
        BiliSDK.init();
        BiliSDK.showAgreementWithLicence();
        BiliSDK.showAgreementWithPrivacy();
        assertEquals("", unityMessage("onShowAgreementWithLicenceSuccess"));
        assertEquals("", unityMessage("onShowAgreementWithPrivacySuccess"));
        // A null role name with role id 0 still gets suc; further down, an empty URL gets fail.
        BiliSDK.showAIHelpWebView("https://cs.example/help", "0", null);
        BiliSDK.fetchCSUnreadMessageCount("r1");
        BiliSDK.fetchUserMessages();
        BiliSDK.openUserMailView();
        assertEquals("suc", unityMessage("showAIHelpWebViewState"));
        assertEquals(0, new JSONObject(unityMessage("onFetchCSUnreadMessageCountSuccess")).getInt("msgCount"));
        assertFalse(new JSONObject(unityMessage("onFetchUserMessagesSuccess")).getBoolean("hasUnreadMessages"));
        assertEquals("", unityMessage("onUserMailViewClosed"));
        BiliSDK.showAIHelpWebView("", "r1", "Hero");
        assertEquals("fail", unityMessage("showAIHelpWebViewState"));
    }

    @Test
    public void payIsUnpaidUnlessTheTestSetsPaid() throws Exception {
        BiliSDK.init();
        BiliSDK.login();
        // With the paid switch off, pay must report ERROR_PAY_UNPAID with a message and never
        // reach onPaySuccess.
        BiliSDK.pay(1L, "user", "Hero", 600, 60, "order-1", "gems", "gems", "", "", "sign");
        JSONObject failure = new JSONObject(unityMessage("onPayFailure"));
        assertEquals(GSCPubCommon.ERROR_PAY_UNPAID, failure.getInt("code"));
        assertFalse(failure.getString("message").isEmpty());
        assertNull(unityMessage("onPaySuccess"));

        GSCPubCommon.setPaidForTest(true);
        BiliSDK.pay(1L, "user", "Hero", 600, 60, "order-2", "gems", "gems", "", "", "sign");
        // Once paid, success echoes the game's order as out_trade_no and adds a non-empty
        // order_no.
        JSONObject success = new JSONObject(unityMessage("onPaySuccess"));
        assertEquals("order-2", success.getString("out_trade_no"));
        assertFalse(success.getString("order_no").isEmpty());
    }

    @Test
    public void toastAndDialogShareOneThrottle() {
        BiliSDK.init();
        BiliSDK.setAndroidText("first");
        // Toasts are posted to the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", ShadowToast.getTextOfLatestToast());

        // Both calls land inside the throttle started by the first toast, so no dialog appears and
        // the toast count stays at 1.
        BiliSDK.setDialogToastText("second");
        BiliSDK.setAndroidText("third");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void dialogShowsAndHoldsBackTheToast() {
        BiliSDK.init();
        BiliSDK.setDialogToastText("Maintenance at 04:00");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Maintenance at 04:00", shadowOf(dialog).getMessage().toString());
        // While the dialog holds the throttle, a toast request shows nothing.
        BiliSDK.setAndroidText("later");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void nullErrorStillReportsCodeMinusOne() throws Exception {
        // Even with a null error, the failure payload is JSON with code -1.
        BiliSDK.ControlBSGameSDKErrorSafe("onLoginFailure", null);
        assertEquals(-1, new JSONObject(unityMessage("onLoginFailure")).getInt("code"));
    }
}
