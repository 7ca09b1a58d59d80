/*
 * Signs a JSON string by taking the SHA-256 digest of its UTF-8 bytes and Base64-encoding it into
 * one line; signAlgorithm calls getSHA256 and turns its bytes into text.
 */
package com.base.flotingplot.utils;

import android.util.Base64;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

import java.security.MessageDigest;

public class SignUtils {
    public static ChangeQuickRedirect changeQuickRedirect;

    public static String signAlgorithm(String dataJson) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{dataJson}, null,
                "com.base.flotingplot.utils.SignUtils", true, 10000288, new Class[]{String.class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        try {
            byte[] base_64 = Base64.encode(getSHA256(dataJson), Base64.DEFAULT);
            // Base64.DEFAULT ends its output with a newline, which is stripped here; a 32-byte
            // digest becomes 44 characters ending in one "=".
            return new String(base_64, "UTF-8").replace("\n", "");
        } catch (Exception e) {
            // Any failure, including a null dataJson for which getSHA256 returns null, gives an
            // empty string.
            return "";
        }
    }

    public static byte[] getSHA256(String dataJson) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{dataJson}, null,
                "com.base.flotingplot.utils.SignUtils", true, 10000289, new Class[]{String.class}, byte[].class);
        if (result.isSupported) {
            return (byte[]) result.result;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(dataJson.getBytes("UTF-8"));
            return md.digest();
        } catch (Exception e) {
        }
        return null;
    }
}
