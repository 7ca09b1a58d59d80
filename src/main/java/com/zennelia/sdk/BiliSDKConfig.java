package com.zennelia.sdk;

/**
 * Package-private static fields: only classes in com.zennelia.sdk can read them.
 */
public class BiliSDKConfig {
	 
    static   String app_id="YOUR_APP_ID";
    static   String app_key="YOUR_APP_KEY";
    static   String secret_key="YOUR_SECRET_KEY";
    static   String merchant_id="1";
    static   String server_name="bilibili区";

    static   String server_id="5477";
    
    
}
