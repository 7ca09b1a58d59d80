package com.zennelia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: one activity, UnityPlayer.currentActivity set, BiliSDK called as the game
 * calls it. Every message that reaches UnityPlayer.UnitySendMessage is printed as
 * "[Unity] SDKManager_BUMA.method: message". Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        step("init");
        BiliSDK.init();
        step("login");
        BiliSDK.login();
        BiliSDK.isLogin();
        step("pass-through calls");
        BiliSDK.notifyZone("role-1", "Hero");
        BiliSDK.createRole("Hero", "role-1");
        BiliSDK.startHeart();
        BiliSDK.stopHeart();
        BiliSDK.appOnline();
        BiliSDK.appOffline();
        Map<String, String> data = new HashMap<>();
        data.put("level", "3");
        BiliSDK.trackEvent("custom", "level_up", data);
        BiliSDK.openMiniProgram("mini", "/pages/index");
        System.out.println("getChannelId -> " + BiliSDK.getChannelId());
        System.out.println("isTaTAdChannel -> " + BiliSDK.isTaTAdChannel());
        BiliSDK.isTaTAdChannelUpdate();
        System.out.println("checkTapTapInstall -> " + BiliSDK.checkTapTapInstall(activity));
        BiliSDK.showAgreementWithLicence();
        BiliSDK.showAgreementWithPrivacy();
        step("customer service");
        BiliSDK.showAIHelpWebView("https://cs.example/help", "role-1", "Hero");
        BiliSDK.fetchCSUnreadMessageCount("role-1");
        BiliSDK.fetchUserMessages();
        BiliSDK.openUserMailView();
        step("toast and dialog (the dialog falls in the 2 s throttle)");
        BiliSDK.setAndroidText("Welcome back");
        idle();
        BiliSDK.setDialogToastText("Maintenance at 04:00");
        idle();
        System.out.println("toast shown: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("dialog shown: " + (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null));
        step("pay (the billing stand-in answers unpaid)");
        BiliSDK.pay(1L, "user", "Hero", 600, 60, "order-1", "60 gems", "60 gems", "", "", "sign");
        step("logout, exit");
        BiliSDK.logout();
        BiliSDK.isLogin();
        BiliSDK.exit();
        BiliSDK.appDestroy();
        idle();
    }

    private static void step(String name) {
        System.out.println("--- " + name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
