/*
 * Stand-in for the publisher SDK (sign-in, billing, customer service). It is not the real
 * service: it keeps a local account after login, answers every call through its callbacks from
 * that state, and never takes a payment. Pay answers unpaid unless a test calls setPaidForTest.
 * Like the real SDK it loads the feature flags when init succeeds: FeatureFlagsAPI.init against
 * the Java system property featureflag.base_url (path /feature/flags); unset, nothing is fetched.
 */
package com.calvalio.pub;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.base.featureflag.FeatureFlagsAPI;
import com.bsgamesdk.android.callbacklistener.BSGameSdkError;
import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;
import com.bsgamesdk.android.callbacklistener.OrderCallbackListener;
import com.gs.general.useremail.interfaces.UserMailViewCallback;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class GSCPubCommon {
    private static final String TAG = "GSCPubCommon";
    public static final int ERROR_NOT_INIT = 1001;
    public static final int ERROR_NOT_LOGIN = 1002;
    public static final int ERROR_PAY_UNPAID = 1003;
    public static final int ERROR_BAD_ARGUMENT = 1004;

    private static final GSCPubCommon INSTANCE = new GSCPubCommon();
    private static Application application;
    private static boolean paidForTest = false;

    private final SecureRandom random = new SecureRandom();
    private boolean inited;
    private String channelId = "0";
    private Bundle account;
    private int unreadMessages;

    public static void applicationAttach(Application app) {
        application = app;
        Log.i(TAG, "applicationAttach " + app.getClass().getName());
    }

    public static GSCPubCommon getInstance() {
        return INSTANCE;
    }

    /** Only a test's own call makes pay answer paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void init(Activity activity, String merchantId, String appId, String serverId, String appKey,
                     InitCallbackListener callback, ExitCallbackListener exitCallback) {
        inited = activity != null && !TextUtils.isEmpty(merchantId) && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(serverId) && !TextUtils.isEmpty(appKey);
        if (inited) {
            channelId = merchantId;
            String flagsUrl = System.getProperty("featureflag.base_url");
            if (!TextUtils.isEmpty(flagsUrl)) {
                FeatureFlagsAPI.getInstance().init(activity.getApplication(), flagsUrl, "/feature/flags",
                        Build.FINGERPRINT, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, null, appId,
                        merchantId, appId, null, null);
            }
            callback.onSuccess();
        } else {
            callback.onFailed();
        }
    }

    public void login(CallbackListener callback) {
        if (!inited) {
            callback.onFailed(new BSGameSdkError(ERROR_NOT_INIT, "not initialized"));
            return;
        }
        long uid = 100000000L + random.nextInt(900000000);
        Bundle bundle = new Bundle();
        bundle.putString("uid", String.valueOf(uid));
        bundle.putString("username", "user" + uid);
        bundle.putString("nickname", "Player " + uid);
        bundle.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        bundle.putString("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        bundle.putString("expire_times", String.valueOf(
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.DAYS.toSeconds(30)));
        account = bundle;
        callback.onSuccess(new Bundle(bundle));
    }

    public void isLogin(CallbackListener callback) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("logined", account != null);
        callback.onSuccess(bundle);
    }

    public void logout(CallbackListener callback) {
        if (account == null) {
            callback.onFailed(new BSGameSdkError(ERROR_NOT_LOGIN, "not logged in"));
            return;
        }
        account = null;
        callback.onSuccess(new Bundle());
    }

    public void exit(ExitCallbackListener callback) {
        callback.onExit();
    }

    public void closeAccountWithUserInfo(String gameRoleJson, CallbackListener callback) {
        if (account == null) {
            callback.onFailed(new BSGameSdkError(ERROR_NOT_LOGIN, "not logged in"));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("data", gameRoleJson);
        account = null;
        callback.onSuccess(bundle);
    }

    public void pay(long uid, String username, String role, String serverId, int totalFee, int gameMoney,
                    String outTradeNo, String subject, String body, String extensionInfo, String notifyUrl,
                    String orderSign, OrderCallbackListener callback) {
        if (account == null) {
            callback.onFailed(outTradeNo, new BSGameSdkError(ERROR_NOT_LOGIN, "not logged in"));
        } else if (!paidForTest) {
            callback.onFailed(outTradeNo, new BSGameSdkError(ERROR_PAY_UNPAID, "payment not completed"));
        } else {
            callback.onSuccess(outTradeNo, "BS" + System.currentTimeMillis() + random.nextInt(1000));
        }
    }

    public void notifyZone(String serverId, String serverName, String roleId, String roleName) {
        Log.i(TAG, "notifyZone " + serverId + " " + serverName + " " + roleId + " " + roleName);
    }

    public void createRole(String roleName, String roleId) {
        Log.i(TAG, "createRole " + roleName + " " + roleId);
    }

    public void startHeart(Activity activity) {
        Log.i(TAG, "startHeart");
    }

    public void stopHeart(Activity activity) {
        Log.i(TAG, "stopHeart");
    }

    public void appOnline(Activity activity) {
        Log.i(TAG, "appOnline");
    }

    public void appOffline(Activity activity) {
        Log.i(TAG, "appOffline");
    }

    public void appDestroy(Activity activity) {
        Log.i(TAG, "appDestroy");
    }

    public void showAgreementWithLicence(CallbackListener callback) {
        answer(callback, new Bundle());
    }

    public void showAgreementWithPrivacy(CallbackListener callback) {
        answer(callback, new Bundle());
    }

    public String getChannelId(Activity activity) {
        return channelId;
    }

    public void openWebContainer(Activity activity, String url, boolean fullScreen, Map<String, String> params,
                                 boolean showTitle, CallbackListener callback) {
        if (activity == null || TextUtils.isEmpty(url)) {
            callback.onFailed(new BSGameSdkError(ERROR_BAD_ARGUMENT, "no activity or url"));
            return;
        }
        Log.i(TAG, "openWebContainer " + url + " " + params);
        callback.onSuccess(new Bundle());
    }

    public void fetchCSUnreadMessageCount(String roleId, CallbackListener callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("msgCount", unreadMessages);
        answer(callback, bundle);
    }

    public void fetchUserMessages(CallbackListener callback) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasUnreadMessages", unreadMessages > 0);
        answer(callback, bundle);
    }

    public void openUserMailView(Activity activity, UserMailViewCallback callback) {
        unreadMessages = 0;
        callback.onUserMailViewClosed(new Bundle());
    }

    public void trackEvent(String eventType, String label, Map<String, String> data) {
        Log.i(TAG, "trackEvent " + eventType + " " + label + " " + data);
    }

    public void openMiniProgram(String name, String path) {
        Log.i(TAG, "openMiniProgram " + name + " " + path);
    }

    public boolean isTaTAdChannel(Activity activity) {
        return false;
    }

    public void doTaTUpdateGame(Activity activity, Callback<String, String> callback) {
        callback.onFailed("not a TapTap channel");
    }

    public String getFeatureFlagByKey(String key, String defaultValue) {
        return FeatureFlagsAPI.getInstance().getFeatureFlagByKey(key, defaultValue);
    }

    private void answer(CallbackListener callback, Bundle bundle) {
        if (!inited) {
            callback.onFailed(new BSGameSdkError(ERROR_NOT_INIT, "not initialized"));
        } else {
            callback.onSuccess(bundle);
        }
    }
}
