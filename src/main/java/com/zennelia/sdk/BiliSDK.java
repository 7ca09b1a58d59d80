/*
 * Bridges a Unity game to a platform SDK and to floating-button and downloader libraries through
 * static methods that Unity calls. init copies settings from BiliSDKConfig into static fields and
 * starts asynchronous SDK setup. The shared isInit flag is set only by the success callback, and
 * until then most other methods return early or return a default. Results go back to Unity as an
 * event name plus a string payload, often JSON, through BSGameSdkCallBack, and failures go through
 * ControlBSGameSDKErrorSafe. A second part runs a batch resource download whose progress Unity
 * polls from volatile fields, and it keeps the last request for retry and completed-URL queries.
 */
package com.zennelia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.base.flotingplot.GSAutoEstablishButtonStatus;
import com.base.flotingplot.GSAutoEstablishClickListener;
import com.base.flotingplot.GSAutoTranslateSDK;
import com.bsgamesdk.android.callbacklistener.BSGameSdkError;
import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;
import com.bsgamesdk.android.callbacklistener.OrderCallbackListener;
import com.gs.general.useremail.interfaces.UserMailViewCallback;
import com.calvalio.lib.downloader.Dispatchers;
import com.calvalio.lib.downloader.FailRecord;
import com.calvalio.lib.downloader.GscDownloader;
import com.calvalio.lib.downloader.annotation.DownloadPriority;
import com.calvalio.lib.downloader.annotation.NetWorkOn;
import com.calvalio.lib.downloader.internal.core.BatchDownloadRequest;
import com.calvalio.lib.downloader.listener.BatchDownloadListener;
import com.calvalio.lib.downloader.notification.NotificationConfig;
import com.calvalio.pub.Callback;
import com.calvalio.pub.GSCPubCommon;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiliSDK {

    /**
     * SharedPreferences 常量
     */
    private static final String PREF_NAME = "bili_sdk_prefs";
    /**
     * Key in the PREF_NAME preferences file. MultiFileDownloadRequest writes the completed-URL
     * list file path under it, and getSavedSdk_DownloadListFilePath reads it back.
     */
    private static final String PREF_KEY_DOWNLOAD_LIST_FILE_PATH = "download_list_file_path";

    /**
     * init overwrites merchant_id, app_id, server_id, app_key and server_name from BiliSDKConfig
     * before passing them to the SDK, so the values written here only apply to code that runs
     * before init.
     */
    static String merchant_id = "1";
    static String app_id = "YOUR_APP_ID";
    static String server_id = "5477";
    static String app_key = "YOUR_APP_KEY";
    /**
     * init does not reload cp_server_id from BiliSDKConfig. It is sent with every pay call and put
     * into the web container's role map.
     */
    static String cp_server_id = "20001";

    static String server_name = "bilibili区";
    static String cp_server_name = "BiliAndroid";

    /**
     * Set to true only in init's success callback and to false on failure. Every method that
     * checks it does nothing, or returns its default, until the SDK reports success.
     */
    static boolean isInit = false;

    /**
     * Shared by setAndroidText and setDialogToastText, so a single 2000 ms window throttles both.
     * For example, if a toast is shown at t=10000, a call at t=11500 is dropped (1500 < 2000) and
     * a call at t=12000 passes.
     */
    private static long lastShowTime = 0;
    private static final long TOAST_INTERVAL = 2000;

    // GS资源下载
    // Written by the downloader's callbacks and read by Unity from its own thread.
    private static volatile long m_downloadedSize = 0;
    /**
     * Stays 0 until onStart runs. getSdk_DownloadProgress checks for a value above zero before
     * dividing, so it reports 0 instead of dividing by zero.
     */
    private static volatile long m_totalSize = 0;
    /**
     * Becomes true only in onFinish. onStart, onLoading, onOneTaskFailed and onError all reset it
     * to false, so a later failure or a new batch clears an earlier finish.
     */
    static volatile boolean m_downloadIsFinish = false;
    /**
     * Replaced on each MultiFileDownloadRequest call and null before the first one. Each getter
     * that reads it checks for null and returns an empty array or null instead of throwing.
     */
    private static BatchDownloadRequest s_biliDownloadRequest = null;

    /**
     * Once a previous init has succeeded, further calls are ignored.
     */
    public static void init()
    {
        if (isInit)
        {
            return;
        }

        try
        {
            // Config values are copied first because the SDK init call below reads these fields,
            // not BiliSDKConfig directly.
            merchant_id = BiliSDKConfig.merchant_id;
            app_id = BiliSDKConfig.app_id;
            server_id = BiliSDKConfig.server_id;
            app_key = BiliSDKConfig.app_key;
            server_name = BiliSDKConfig.server_name;

            // The result arrives asynchronously through the listeners. The activity used is
            // whatever UnityPlayer.currentActivity holds at this moment.
            GSCPubCommon.getInstance().init(UnityPlayer.currentActivity, merchant_id, app_id, server_id, app_key,new InitCallbackListener() {
                @Override
                public void onSuccess() {

                    // The flag is set before the downloader starts and before Unity is told, so
                    // any guarded call Unity makes after onInitSuccess goes through.
                    isInit = true;

                    // 初始化GS资源下载
                    GscDownloader.initialize(UnityPlayer.currentActivity);

                    BSGameSdkCallBack.unity3dSendMessage("onInitSuccess", "");
                }

                @Override
                public void onFailed() {
                    // On failure the flag stays false, so guarded methods keep returning early and
                    // init can be called again.
                    isInit = false;

                    BSGameSdkCallBack.unity3dSendMessage("onInitFailure", "");
                }
            }, new ExitCallbackListener() {

                @Override
                public void onExit() {
                    BSGameSdkCallBack.unity3dSendMessage("onInitExit", "");
                }
            });

            // Registered as soon as the init call is issued, without waiting for the success
            // callback, so button click events can reach Unity independently of isInit.
            registerAutoCallbacks();
        } catch (Exception e)
        {
            e.printStackTrace();
            // Exceptions thrown synchronously by the setup calls are turned into an error with
            // code -1 and reported under the same onInitFailure event as an SDK failure.
            BSGameSdkError error = new BSGameSdkError();
            error.setErrorCode(-1);
            error.setErrorMessage(e.getLocalizedMessage());
            ControlBSGameSDKErrorSafe("onInitFailure", error);
        }

    }


    public static void login() {
        if (!isInit) {
            return;
        }

        try {
            GSCPubCommon.getInstance().login(new CallbackListener() {
                @Override
                public void onSuccess(Bundle bundle) {
                    try {

                        // Each field is read as a string. A missing key gives null, and
                        // JSONObject.put with a null value leaves that key out, so Unity must
                        // tolerate absent fields in the onLoginSuccess JSON.
                        String uid = bundle.getString("uid");
                        String username = bundle.getString("username");
                        String token = bundle.getString("access_token");
                        String expire_times = bundle.getString("expire_times");
                        String refresh_token = bundle.getString("refresh_token");
                        String nickname = bundle.getString("nickname");

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("uid", uid);
                        jsonObject.put("username", username);
                        jsonObject.put("access_token", token);
                        jsonObject.put("expire_times", expire_times);
                        jsonObject.put("refresh_token", refresh_token);
                        jsonObject.put("nickname", nickname);

                        BSGameSdkCallBack.unity3dSendMessage("onLoginSuccess", jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        BSGameSdkError error = new BSGameSdkError();
                        error.setErrorCode(-1);
                        error.setErrorMessage(e.getLocalizedMessage());
                        // Failures while building the JSON are reported under onLoginFailure with
                        // code -1, the same event that SDK failures use.
                        ControlBSGameSDKErrorSafe("onLoginFailure", error);
                    }

                }

                @Override
                public void onFailed(BSGameSdkError bsGameSdkError) {
                    // onFailed and onError are treated alike, and both reach Unity as
                    // onLoginFailure with the SDK's code and message.
                    ControlBSGameSDKErrorSafe("onLoginFailure", bsGameSdkError);
                }

                @Override
                public void onError(BSGameSdkError bsGameSdkError) {
                    ControlBSGameSDKErrorSafe("onLoginFailure", bsGameSdkError);
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while the login call itself is being made, before any
            // callback runs.
            e.printStackTrace();
            BSGameSdkError error = new BSGameSdkError();
            error.setErrorCode(-1);
            error.setErrorMessage(e.getLocalizedMessage());
            ControlBSGameSDKErrorSafe("onLoginFailure", error);
        }

    }



    public static void notifyZone(String role_id, String role_name)
    {
         if (!isInit) {
             return;
         }

        // Zone data always uses the configured server_id and server_name. Only the role id and
        // role name come from the caller.
        GSCPubCommon.getInstance().notifyZone(server_id, server_name, role_id, role_name);
    }

    public static void createRole(String role_name, String role_id)
    {
        if (!isInit) {
            return;
        }

        GSCPubCommon.getInstance().createRole(role_name, role_id);
    }

    public static void stopHeart() {
        if (!isInit) {
            return;
        }

        // The heartbeat start and stop calls pass the current Unity activity and report nothing
        // back to Unity.
        GSCPubCommon.getInstance().stopHeart(UnityPlayer.currentActivity);
    }

    public static void startHeart() {
        if (!isInit) {
            return;
        }

        GSCPubCommon.getInstance().startHeart(UnityPlayer.currentActivity);
    }

    public static void appOnline() {
        // appOnline, appOffline and appDestroy have no isInit guard. They call the SDK even before
        // init has succeeded.
        GSCPubCommon.getInstance().appOnline(UnityPlayer.currentActivity);
    }

    public static void appOffline() {
        GSCPubCommon.getInstance().appOffline(UnityPlayer.currentActivity);
    }

    public static void appDestroy() {
        GSCPubCommon.getInstance().appDestroy(UnityPlayer.currentActivity);
    }


    public static void exit() {
        if (!isInit) {
            return;
        }

        GSCPubCommon.getInstance().exit(new ExitCallbackListener() {
            @Override
            public void onExit() {
                // onGameExit is sent only if the SDK invokes onExit. Nothing is sent when the user
                // does not exit.
                BSGameSdkCallBack.unity3dSendMessage("onGameExit", "");
            }
        });
    }

    public static void showAgreementWithLicence() {
        if (!isInit) {
            return;
        }

        GSCPubCommon.getInstance().showAgreementWithLicence(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                // A success carries an empty payload, and both failure paths map to
                // onShowAgreementWithLicenceFailure with the SDK error.
                BSGameSdkCallBack.unity3dSendMessage("onShowAgreementWithLicenceSuccess", "");
            }

            @Override
            public void onFailed(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onShowAgreementWithLicenceFailure", bsGameSdkError);
            }

            @Override
            public void onError(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onShowAgreementWithLicenceFailure", bsGameSdkError);
            }
        });
    }

    public static void showAgreementWithPrivacy() {
        if (!isInit) {
            return;
        }

        GSCPubCommon.getInstance().showAgreementWithPrivacy(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                // This mirrors the licence flow, with its own success and failure event names.
                BSGameSdkCallBack.unity3dSendMessage("onShowAgreementWithPrivacySuccess", "");
            }

            @Override
            public void onFailed(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onShowAgreementWithPrivacyFailure", bsGameSdkError);
            }

            @Override
            public void onError(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onShowAgreementWithPrivacyFailure", bsGameSdkError);
            }
        });
    }


    public static void logout() {
        if (!isInit) {
            return;
        }

        GSCPubCommon.getInstance().logout(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                // Both failure callbacks go to onLogoutFailure. Success carries no data.
                BSGameSdkCallBack.unity3dSendMessage("onLogoutSuccess", "");
            }

            @Override
            public void onFailed(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onLogoutFailure", bsGameSdkError);
            }

            @Override
            public void onError(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onLogoutFailure", bsGameSdkError);
            }
        });
    }


    public static void closeAccount(String gameRoleJSONString) {
        if (!isInit) {
            return;
        }

        // The caller's JSON string is passed through unchanged. On success the bundle's "data"
        // string is forwarded as the payload and may be null if the key is absent.
        GSCPubCommon.getInstance().closeAccountWithUserInfo(gameRoleJSONString, new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                BSGameSdkCallBack.unity3dSendMessage("onCloseAccountSuccess", bundle.getString("data"));
            }

            @Override
            public void onFailed(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onCloseAccountFailure", bsGameSdkError);
            }

            @Override
            public void onError(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onCloseAccountFailure", bsGameSdkError);
            }
        });
    }

    public static void pay(long uid, String username, String role, int total_fee, int game_money, String out_trade_no, String subject, String body,
                           String extension_info, String notify_url, String order_sign) {
        if (!isInit) {
            return;
        }

        try {
            // cp_server_id is inserted between role and total_fee. All other arguments pass
            // through unchanged in the order Unity supplies them.
            GSCPubCommon.getInstance().pay(uid, username, role, cp_server_id, total_fee, game_money, out_trade_no, subject, body,
                    extension_info, notify_url, order_sign, new OrderCallbackListener() {
                        @Override
                        public void onSuccess(String cp_trade_no, String bsGame_trade_no) {

                            try {
                                JSONObject jsonObject = new JSONObject();
                                // The names are mapped here: the SDK's trade number is sent as
                                // order_no and the game's own number as out_trade_no.
                                jsonObject.put("order_no", bsGame_trade_no);
                                jsonObject.put("out_trade_no", cp_trade_no);

                                BSGameSdkCallBack.unity3dSendMessage("onPaySuccess", jsonObject.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                BSGameSdkError error = new BSGameSdkError();
                                error.setErrorCode(-1);
                                error.setErrorMessage(e.getLocalizedMessage());
                                ControlBSGameSDKErrorSafe("onPayFailure", error);
                            }
                        }

                        @Override
                        public void onFailed(String cp_trade_no, BSGameSdkError bsGameSdkError) {
                            // The cp_trade_no argument is not forwarded. Unity receives only the
                            // error code and message under onPayFailure.
                            ControlBSGameSDKErrorSafe("onPayFailure", bsGameSdkError);
                        }

                        @Override
                        public void onError(String cp_trade_no, BSGameSdkError bsGameSdkError) {
                            ControlBSGameSDKErrorSafe("onPayFailure", bsGameSdkError);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            BSGameSdkError error = new BSGameSdkError();
            error.setErrorCode(-1);
            error.setErrorMessage(e.getLocalizedMessage());
            ControlBSGameSDKErrorSafe("onPayFailure", error);
        }
    }

    public static String getChannelId()
    {
        // Returns the string "0" before init has succeeded, without asking the SDK.
        if (!isInit) {
            return "0";
        }

        return GSCPubCommon.getInstance().getChannelId(UnityPlayer.currentActivity);
    }

    public static void showAIHelpWebView(String url,String roleId,String rolename) {
        if (!isInit) {
            return;
        }

        Map<String,String> rolemap = new HashMap<String,String>(4);
        // Role fields are added only for a real role id. For example, roleId "0" or "" leaves the
        // map with just cpServerId and device_orientation. The initial capacity of 4 matches the
        // largest number of entries.
        if(roleId != null && !roleId.equals("") && !roleId.equals("0")){
            rolemap.put("roleId",roleId);
            rolemap.put("roleName",rolename);
        }
        rolemap.put("cpServerId",cp_server_id);
        rolemap.put("device_orientation","portrait");

        GSCPubCommon.getInstance().openWebContainer(UnityPlayer.currentActivity, url, true, rolemap,true, new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                // Unlike most callbacks here, the result is reduced to "suc" or "fail", and the
                // error details are not sent.
                BSGameSdkCallBack.unity3dSendMessage("showAIHelpWebViewState", "suc");
            }

            @Override
            public void onFailed(BSGameSdkError bsGameSdkError) {
                BSGameSdkCallBack.unity3dSendMessage("showAIHelpWebViewState", "fail");
            }

            @Override
            public void onError(BSGameSdkError bsGameSdkError) {
                BSGameSdkCallBack.unity3dSendMessage("showAIHelpWebViewState", "fail");
            }
        });
    }

    public static void fetchCSUnreadMessageCount(String role_id) {
        // There is no isInit guard here. Bundle.getInt returns 0 when msgCount is absent, so a
        // success without the key reports a count of 0.
        GSCPubCommon.getInstance().fetchCSUnreadMessageCount(role_id, new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("msgCount", bundle.getInt("msgCount"));

                    BSGameSdkCallBack.unity3dSendMessage("onFetchCSUnreadMessageCountSuccess", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    BSGameSdkError error = new BSGameSdkError();
                    error.setErrorCode(-1);
                    error.setErrorMessage(e.getLocalizedMessage());
                    ControlBSGameSDKErrorSafe("onFetchCSUnreadMessageCountFailure", error);
                }

            }

            @Override
            public void onFailed(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onFetchCSUnreadMessageCountFailure", bsGameSdkError);
            }

            @Override
            public void onError(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onFetchCSUnreadMessageCountFailure", bsGameSdkError);
            }
        });
    }

    public static void fetchUserMessages() {
        GSCPubCommon.getInstance().fetchUserMessages(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Bundle.getBoolean defaults to false, so a success with no hasUnreadMessages
                    // key reports false.
                    jsonObject.put("hasUnreadMessages", bundle.getBoolean("hasUnreadMessages"));

                    BSGameSdkCallBack.unity3dSendMessage("onFetchUserMessagesSuccess", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    BSGameSdkError error = new BSGameSdkError();
                    error.setErrorCode(-1);
                    error.setErrorMessage(e.getLocalizedMessage());
                    ControlBSGameSDKErrorSafe("onFetchUserMessagesFailure", error);
                }

            }

            @Override
            public void onFailed(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onFetchUserMessagesFailure", bsGameSdkError);
            }

            @Override
            public void onError(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onFetchUserMessagesFailure", bsGameSdkError);
            }
        });
    }


    public static void openUserMailView() {

        // Has no isInit guard. Closing the mail view always sends an empty payload and ignores the
        // returned bundle.
        GSCPubCommon.getInstance().openUserMailView(UnityPlayer.currentActivity, new UserMailViewCallback() {

            @Override
            public void onUserMailViewClosed(Bundle data) {
                BSGameSdkCallBack.unity3dSendMessage("onUserMailViewClosed", "");
            }
        });
    }


    public static void trackEvent(String event_type, String label, Map<String, String> bundle) {
        if (!isInit) {
            return;
        }

        // Passes event_type, label and the map through unchanged once init has succeeded.
        GSCPubCommon.getInstance().trackEvent(event_type, label, bundle);
    }


    public static void isLogin() {

        if (!isInit) {
            return;
        }

        // The answer is not returned. It arrives later as onIsLoginSuccess with a "logined"
        // boolean, which defaults to false if missing from the bundle.
        GSCPubCommon.getInstance().isLogin(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("logined", bundle.getBoolean("logined"));

                    BSGameSdkCallBack.unity3dSendMessage("onIsLoginSuccess", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    BSGameSdkError error = new BSGameSdkError();
                    error.setErrorCode(-1);
                    error.setErrorMessage(e.getLocalizedMessage());
                    ControlBSGameSDKErrorSafe("onIsLoginFailure", error);
                }

            }

            @Override
            public void onFailed(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onIsLoginFailure", bsGameSdkError);
            }

            @Override
            public void onError(BSGameSdkError bsGameSdkError) {
                ControlBSGameSDKErrorSafe("onIsLoginFailure", bsGameSdkError);
            }
        });
    }

    /**
     * 打开小程序
     * @param miniProgramName 小程序名称
     * @param miniProgramPath 小程序路径
     */
    public static void openMiniProgram(String miniProgramName, String miniProgramPath) {

        if (!isInit) {
            return;
        }

        Log.d("Unity3DCallback", "openMiniProgram--miniProgramName:" + miniProgramName + "--miniProgramPath:" + miniProgramPath);

        // Both arguments pass through unchanged. The log line above records them for debugging.
        GSCPubCommon.getInstance().openMiniProgram(miniProgramName, miniProgramPath);
    }

    /**
     * Single failure path for every callback. code defaults to -1 and des to "", and the finally
     * block guarantees that BSGameSdkCallBack.callback runs even when error is null. For example,
     * with a null error getErrorCode throws, code stays -1, and des becomes the exception's
     * message, which may itself be null.
     */
    static void ControlBSGameSDKErrorSafe(String call, BSGameSdkError error)
    {
        String des = "";
        int code = -1;
        try
        {
            code = error.getErrorCode();
            des = error.getErrorMessage();
        } catch (Exception e)
        {
            e.printStackTrace();
            des = e.getLocalizedMessage();
        } finally
        {
            BSGameSdkCallBack.callback(call, code, des);
        }
    }

    public static void checkUserOpen(String userid, String token, int posY, int posX)
    {
        if (!isInit) {
            return;
        }

        // Forwards posY before posX, in the same order as this method's own parameters.
        GSAutoTranslateSDK.checkUserOpen(UnityPlayer.currentActivity, userid, token, posY, posX);
    }

    public static void showWindow(String storyId)
    {
        if (!isInit) {
            return;
        }

        GSAutoTranslateSDK.showWindow(storyId);
    }

    public static void hideWindow()
    {
        if (!isInit) {
            return;
        }

        GSAutoTranslateSDK.hideWindow();
    }

    public static void closeUserLogout()
    {
        if (!isInit) {
            return;
        }

        // Delegates to closeUserDisplay on the floating-button library.
        GSAutoTranslateSDK.closeUserDisplay();
    }


    public static boolean isTaTAdChannel() {
        if (!isInit) {
            // Returns false before init has succeeded, without asking the SDK.
            return false;
        }

        return GSCPubCommon.getInstance().isTaTAdChannel(UnityPlayer.currentActivity);
    }

    public static void isTaTAdChannelUpdate()
    {
        if (!isInit) {
            return;
        }

        checkTapTapInstall(UnityPlayer.currentActivity);

        // Both callback bodies are empty, so Unity receives no event for this update call.
        GSCPubCommon.getInstance().doTaTUpdateGame(UnityPlayer.currentActivity, new Callback<String,String>(){

            public void onFailed(String data) {
            }

            public void onSuccess(String data) {
            }

        });
    }

    // 判断手机是否安装TapTap
    public static boolean checkTapTapInstall(Activity activity) {
        // The intent names only a package, with no action. resolveActivity returns non-null when
        // that package has an activity that can match the intent.
        Intent intent = new Intent();
        intent.setPackage("com.taptap");
        PackageManager pm = activity.getPackageManager();
        return pm.resolveActivity(intent, 0) != null;
    }

    // 静默同步自动适配的配置
    public static boolean  fetchSwitchStatusAndRefreshSync()
    {
        if (!isInit) {
            return false;
        }

        // Returns the library's is_auto_edu_enabled entry from the synchronous refresh. It returns
        // false before init.
        Map<String, Boolean> result = GSAutoTranslateSDK.fetchSwitchStatusAndRefreshSync();

        return result.get("is_auto_edu_enabled");
    }

    public static void refreshAutoEstablishFloatingStatus(int state) {

        if (!isInit) {
            return;
        }

        // Only 0 and 1 are accepted, and any other value is ignored. 0 selects Resume and 1
        // selects Pause.
        if (state != 0 && state != 1) return;

        GSAutoEstablishButtonStatus status;
        if (state == 0)
        {
            status = GSAutoEstablishButtonStatus.GSAutoEstablishButtonStatusResume;
        } else{
            status = GSAutoEstablishButtonStatus.GSAutoEstablishButtonStatusPause;
        }
        GSAutoTranslateSDK.refreshAutoEstablishFloatingStatus(status);
    }

    public static int getAutoEstablishFloatingStatus() {
        if (!isInit) {
            return  0;
        }
        
        GSAutoEstablishButtonStatus status = GSAutoTranslateSDK.getAutoEstablishFloatingStatus();
        // This is the inverse of refreshAutoEstablishFloatingStatus: Resume gives 0 and any other
        // status gives 1. So refresh(1) followed by this call returns 1. Before init it returns 0.
        if (status == GSAutoEstablishButtonStatus.GSAutoEstablishButtonStatusResume)
        {
            return 0;
        }else{
            return 1;
        }
    }

     public static void setAndroidText(final String text)
    {
        if (!isInit) {
            return;
        }

        // The throttle is checked on the calling thread, and lastShowTime is updated on the UI
        // thread only after show succeeds. A toast that throws therefore does not start the 2000
        // ms window.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShowTime < TOAST_INTERVAL)
        {
            return;
        }
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                    // getView can be null, so scaling is applied only when a view exists. Gravity
                    // and offset are applied either way.
                    View view = toast.getView();
                    if (view != null)
                    {
                        view.setScaleX(1.5f);
                        view.setScaleY(1.5f);
                    }
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, -300);
                    toast.show();
                    lastShowTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void registerAutoCallbacks()
    {
        GSAutoTranslateSDK.registerAutoEstablishCallback(new GSAutoEstablishClickListener() {
            @Override
            public void onActionClick(GSAutoEstablishClickListener.GSAutoEstablishButtonActionType actionType) {
                // Status is read at click time and mapped the same way as
                // getAutoEstablishFloatingStatus (Resume gives 0, otherwise 1) before being sent
                // as JSON.
                if (actionType == GSAutoEstablishClickListener.GSAutoEstablishButtonActionType.GSAutoEstablishButtonActionTypeOpenSwitch)
                {

                    GSAutoEstablishButtonStatus status =  GSAutoTranslateSDK.getAutoEstablishFloatingStatus();
                    int callbackStatus = (status == GSAutoEstablishButtonStatus.GSAutoEstablishButtonStatusResume) ? 0 : 1;
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", callbackStatus);
                        jsonObject.put("message", "begin/pause button");

                        BSGameSdkCallBack.unity3dSendMessage("onGSAutoEstablishButtonOnActionClick", jsonObject.toString());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }else if (actionType == GSAutoEstablishClickListener.GSAutoEstablishButtonActionType.GSAutoEstablishButtonActionTypeSetting)
                {
                    // The settings action sends only an event name. Action types other than these
                    // two are ignored.
                    BSGameSdkCallBack.unity3dSendMessage("onGSAutoEstablishButtonOnActionClickSetting", "");
                }
            }
        });
    }


    //GS 下载资源
    public static float getSdk_DownloadProgress() {
        if (m_totalSize > 0) {
            // Returns a fraction from 0 to 1, not a percentage. For example, 25,000,000 of
            // 100,000,000 bytes gives 0.25.
            float progress = (float) m_downloadedSize / m_totalSize;
            Log.d("Tag", "getSdk_DownloadSize: downloadedSize=" + m_downloadedSize + ", totalSize=" + m_totalSize +
                    ", progress=" + progress);
            return progress;
        }
        return 0.0f;
    }


    public static long getSdk_DownloadSize() {
        // Raw byte count from the last onLoading callback. It is reset to 0 in onStart.
        return m_downloadedSize;
    }

    public static boolean getSdk_DownloadIsFinished() {
        return m_downloadIsFinish;
    }

    public static void setDialogToastText(final String text) {
        if (!isInit) {
            return;
        }

        // Uses the same lastShowTime as setAndroidText, so a recent toast also suppresses a
        // dialog, and the reverse.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShowTime < TOAST_INTERVAL)
        {
            return;
        }
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(text);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    // The dialog can also be closed with the back key or a touch outside it, not
                    // only with the confirm button.
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);

                    dialog.show();
                    lastShowTime = System.currentTimeMillis();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        }

    /**
     * GS 资源下载 - 供Unity3D调用
     *
     * @param hostArray 主机地址数组，资源文件所在的服务器主机URL数组，用于指定下载源
     * @param dirTarget 下载目标路径
     * @param filePath 进行下载处理的文件路径，下载的文件列表文本
     */
    public static void MultiFileDownloadRequest(String[] hostArray, String dirTarget, String filePath, long totalSizeByte) {
        // Has no isInit guard, and it reads UnityPlayer.currentActivity directly for the
        // notification intent and the downloader. Each call builds a new batch and replaces
        // s_biliDownloadRequest.
        Log.d("Tag", "s_biliDownloadRequest--->");
        Log.d("Tag", "hostArray: " + (hostArray != null ? Arrays.toString(hostArray) : "null"));
        Log.d("Tag", "dirTarget: " + dirTarget);
        Log.d("Tag", "filePath: " + filePath);
        Log.d("Tag", "totalSizeByte: " + totalSizeByte);

        // 将数组转换为List
        List<String> hostList = new ArrayList<>();
        // Null or empty hosts are skipped, and one trailing slash is removed. For example, "host/"
        // becomes "host", but "host//" keeps one slash.
        if (hostArray != null) {
            for (String host : hostArray) {
                if (host != null && !host.isEmpty()) {
                    // 去除域名末尾的"/"符号
                    if (host.endsWith("/")) {
                        host = host.substring(0, host.length() - 1);
                    }
                    hostList.add(host);
                }
            }
        }

        // 初始设置通知栏配置
        NotificationConfig notificationConfig = new NotificationConfig();
        // Text shown in the download notification at each stage: start, loading, finish and error.
        notificationConfig.startTitle = "优俊少女";
        notificationConfig.startContent = "正在准备下载...";
        notificationConfig.loadingTitle = "优俊少女";
        notificationConfig.loadingContent = "游戏资源下载中...";
        notificationConfig.finishTitle = "下载完成";
        notificationConfig.finishContent = "点击进入游戏";
        notificationConfig.errorTitle = "下载出错";
        notificationConfig.errorContent = "部分文件下载失败，点击重试";

        // 设置通知被点击后的跳转地址
        Intent pendingIntent = new Intent(
                UnityPlayer.currentActivity,
                UnityPlayer.currentActivity.getClass()
        );
        // Tapping the notification targets the current activity's class. CLEAR_TOP removes any
        // activities above an existing instance of it in the task.
        pendingIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        notificationConfig.pendingIntent = pendingIntent;
        // The built request is stored in the static field so that getSdk_GetComplectedUrls,
        // getSdk_retryListFile and getSdk_DownloadListFilePath can reach it later. It uses 3
        // retries, mobile or Wi-Fi networks, random host choice, serial callbacks and a foreground
        // service with the notification above.
        s_biliDownloadRequest = GscDownloader.get(UnityPlayer.currentActivity)
                .createBatch()
                .hostList(hostList)
                .downloadListFile(filePath)
                .into(dirTarget)
                .totalSize(totalSizeByte)
                .keepSeparatorCount(2)
                .networkOn(NetWorkOn.NETWORK_MOBILE | NetWorkOn.NETWORK_WIFI)
                .retryTime(3)
                .priority(DownloadPriority.HIGH)// 下载优先级
                .intercept(true)
                .randomHost(true)// 是否采用随机节点下载
                .callbackOn(Dispatchers.SERIAL)
                .rejectedWhenFileExists()
                .foregroundService(true)// 是否打开前台服务
                .notificationConfig(notificationConfig)// 配置通知栏
                .addListener(new BatchDownloadListener() {

                    @Override
                    public void onStart() {
                        Log.d("Tag", "onStart");
                        m_downloadIsFinish = false;
                        m_downloadedSize = 0;
                        // Until the first onLoading call, the total comes from the caller's
                        // totalSizeByte argument, so progress is computed against that estimate.
                        m_totalSize = totalSizeByte; // 初始化totalSize
                    }

                    @Override
                    public void onLoading(long speed, long totalSize, long downloadedSize) {
                        m_downloadedSize = downloadedSize;
                        // The library's reported total replaces the caller's estimate. For
                        // example, 40 of 160 bytes logs a progress of 0.25, and
                        // getSdk_DownloadProgress returns the same value from the stored fields.
                        m_totalSize = totalSize; // 更新totalSize为实际值
                        float progress = (totalSize > 0) ? (float) downloadedSize / totalSize : 0.0f;
                        Log.d("Tag", "onLoading---> totalSize=" + totalSize
                                + ", downloadedSize=" + downloadedSize + ", speed=" + speed
                                + ", progress=" + progress);
                        m_downloadIsFinish = false;
                    }

                    @Override
                    public void onOneTaskSuccess(String url, String title) {
                    }

                    @Override
                    public void onOneTaskFailed(String url, String des) {
                        Log.d("Tag", "onOneTaskFailed--->" + url + ", " + des);
                        // A single failed file clears the finish flag. Only a later onFinish sets
                        // it to true again.
                        m_downloadIsFinish = false;
                    }

                    @Override
                    public void onFinish() {
                        Log.d("Tag", "onFinish--->");
                        // The flag is set before Unity is notified, so a poll of
                        // getSdk_DownloadIsFinished made in response to the event returns true.
                        m_downloadIsFinish = true;

                        // 通知Unity3D任务下载处理完成
                        BSGameSdkCallBack.unity3dSendMessage("onGSDownLoadFinishCallBcak", "");
                    }

                    @Override
                    public void onError(int errorCode, String msg, List<FailRecord> list, String downloadFailedFilePath) {
                        m_downloadIsFinish = false;
                        // Failures are also logged with the record count, which is 0 when the list
                        // is null.
                        Log.d("Tag", "onError--->" + errorCode + ", " + msg + " , failRecordList size="+(list != null ? list.size() : 0));

                        // 序列化下载失败记录列表为JSON Array
                        JSONArray failedArray = new JSONArray();
                        // Only non-null records with a non-null url are kept. A null list produces
                        // an empty failPaths array.
                        if (list != null) {
                            for (FailRecord record : list) {
                                if (record != null && record.url != null) {
                                    failedArray.put(record.url);
                                }
                            }
                        }

                        // 封装错误信息为JSON对象
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // The payload has the shape
                            // {"errorCode":n,"errorMessage":"...","failPaths":[...]}, with a null
                            // msg replaced by "". downloadFailedFilePath is not included.
                            jsonObject.put("errorCode", errorCode);
                            jsonObject.put("errorMessage", msg != null ? msg : "");
                            jsonObject.put("failPaths", failedArray);

                            // 通知Unity3D下载出错
                            BSGameSdkCallBack.unity3dSendMessage("onGSDownLoadFinishErrorCallBcak", jsonObject.toString());
                        } catch (Exception e) {
                            Log.e("Tag", "onError: failed to create JSON", e);
                            e.printStackTrace();
                        }
                    }
                })
                .verifier(BumaDownloadAlgorithms::verifyDownloadedFile);
        // Starts the batch. The completed-list path is read right after this call, from the new
        // request.
        s_biliDownloadRequest.execute();

        // 获取并保存tasklistFilePath到SharedPreferences
        String downloadListFilePath = getSdk_DownloadListFilePath();
        if (downloadListFilePath != null) {
            Log.d("Tag", "downloadListFilePath: " + downloadListFilePath);
            try {
                savePreferenceString(PREF_KEY_DOWNLOAD_LIST_FILE_PATH, downloadListFilePath);
                // The read-back sees the new value immediately because apply updates the in-memory
                // preferences at once, even though the disk write is asynchronous.
                Log.d("Tag", "saved downloadListFilePath: " + getPreferenceString(PREF_KEY_DOWNLOAD_LIST_FILE_PATH));
            } catch (Exception e) {
                Log.e("Tag", "downloadListFilePath content: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    //获取下载好的URL
    public static String[] getSdk_GetComplectedUrls(int num) {
        // Never returns null. An empty array means no request yet, no completed URLs, or an
        // exception.
        if(s_biliDownloadRequest == null){
            Log.d("Tag", "getComplectedUrls: s_biliDownloadRequest is null");
            return new String[0];
        }

        try {
            // num is passed through unchanged to the request, and the log records it as the
            // maximum count.
            List<String> downloadedUrls = s_biliDownloadRequest.getCompletedUrls(num);
            if (downloadedUrls == null || downloadedUrls.isEmpty()) {
                Log.d("download-Tag-nlx", "getComplectedUrls: downloadedUrls is null or empty");
                return new String[0];
            }
            // Copies the list into a plain array so that Unity receives a String[].
            String[] urls = new String[downloadedUrls.size()];
            for (int i = 0; i < downloadedUrls.size(); i++) {
                urls[i] = downloadedUrls.get(i);
            }
            Log.d("download-Tag-nlx", "getComplectedUrls: returning " + urls.length + " URLs (maxNum=" + num + ")");
            return  urls;
        } catch (Exception e) {
            Log.e("download-Tag-nlx", "getComplectedUrls: exception=" + e.getMessage());
            e.printStackTrace();
            return new String[0];
        }
    }

    public static boolean getSdk_DownloadIsOpen() {
        // 通过 GSCPubCommon 获取功能开关 "game_res_downloader" 的状态
        return "1".equals(GSCPubCommon.getInstance().getFeatureFlagByKey("game_res_downloader", ""));
    }

    //下载失败重试
    public static void getSdk_retryListFile() {
        // Without a request this method only logs. Otherwise retry runs on the request from the
        // most recent MultiFileDownloadRequest call.
        if(s_biliDownloadRequest == null){
            Log.d("Tag", "getSdk_retryListFile: s_biliDownloadRequest is null");
        }
        else{
            s_biliDownloadRequest.retry();
        }
    }

    //获取已下载URL列表文件的完整路径
    public static String getSdk_DownloadListFilePath() {
        if(s_biliDownloadRequest == null){
            Log.d("Tag", "getSdk_DownloadListFilePath: s_biliDownloadRequest is null");
            return null;
        }
        // Returns null when no request exists, unlike the saved-path getter, which returns "" in
        // that case.
        return s_biliDownloadRequest.getCompletedUrlsFilePath();
    }

    //获取保存在SharedPreferences中的下载列表文件路径
    public static String getSavedSdk_DownloadListFilePath() {
        // Returns "" when nothing has been saved or when there is no current activity.
        return getPreferenceString(PREF_KEY_DOWNLOAD_LIST_FILE_PATH);
    }

    /**
     * 保存String值到SharedPreferences
     *
     * @param key 键
     * @param value 值
     */
    private static void savePreferenceString(String key, String value) {
        // With no current activity the value is not saved, and only a warning is logged.
        if(UnityPlayer.currentActivity == null){
            Log.w("Tag", "savePreferenceString: currentActivity is null");
            return;
        }
        android.content.SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
        // apply writes to disk asynchronously and reports no error, so a failed write is not seen
        // here.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * 从SharedPreferences获取String值
     *
     * @param key 键
     * @return 对应的String值，不存在则返回空字符串
     */
    private static String getPreferenceString(String key) {
        if(UnityPlayer.currentActivity == null){
            Log.w("Tag", "getPreferenceString: currentActivity is null");
            return "";
        }
        android.content.SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
        // The default of "" means that a missing key and an empty saved value look the same to
        // callers.
        return prefs.getString(key, "");
    }
}
