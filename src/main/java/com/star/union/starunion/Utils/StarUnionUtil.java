/*
 * Static helpers for the plug-in: checking whether a class can be loaded, reading application
 * meta-data as text, building random alphanumeric strings, and storing strings in one private
 * SharedPreferences file. TwitterOauth uses the meta-data reader for its settings and the random
 * string for OAuth nonces.
 */
package com.star.union.starunion.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.star.union.network.utils.Logger;

import java.security.SecureRandom;

public class StarUnionUtil {

    private static final String SP_NAME = "star_union";

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * 可选依赖是否在 classpath 中
     */
    public static boolean isPresent(String className) {
        try {
            // Class.forName also initializes the class. Catching Throwable makes linkage and
            // initializer errors count as absent too, not only ClassNotFoundException.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 读取 AndroidManifest 中 application 的 meta-data，没有时返回空串
     */
    public static String readMetaDataFromApplication(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                // String.valueOf returns non-string meta-data as text, such as a number the
                // manifest stored as an Integer.
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("读取meta-data失败：" + key);
        }
        // Reached when the key is missing, its value is null or the package lookup failed, so
        // callers test for an empty result, not null.
        return "";
    }

    /**
     * 随机字母数字串
     */
    public static String random(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives each of the 62 characters an equal chance. A length of zero or
            // less yields an empty string.
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static void saveDataToSharedPreferences(Context context, String key, String value) {
        // apply() writes to disk asynchronously, but getDataFromSharedPreferences sees the new
        // value at once.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getDataFromSharedPreferences(Context context, String key) {
        // A key that is absent reads as an empty string.
        return getSharedPreferences(context).getString(key, "");
    }

    public static void removeToSharedPreferences(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
