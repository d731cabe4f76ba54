/*
 * Static helpers for app identity and navigation, most of them backed by the private preferences
 * file "hello". initClientId generates a client id once and getCqid reads it back. checkNewUser
 * flips a first-run flag, isAgreed reads a flag from a separate "app_info" file, and jumpToBrowser
 * opens a URL through an ACTION_VIEW intent.
 */
package com.example.changevoice.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.info.GameUtilConfig;

import java.util.Random;

public final class AppUtils extends GameUtilConfig {

    /**
     * 获取自己app的targetSdkVersion
     */
    public static int getTargetSdkVersion(Context context) {
        // A null context yields 0 instead of throwing.
        if (context == null) {
            return 0;
        }
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * 获取 uqid
     */
    public static String getUqid(Context context) {
        return context.getSharedPreferences("hello",
                Context.MODE_PRIVATE).getString("statistics_uqid", "");
    }

    /**
     * 获取 cqid
     */
    public static String getCqid(Context context) {
        return context.getSharedPreferences("hello",
                Context.MODE_PRIVATE).getString("statistics_cqid", "");
    }

    public static void initClientId(Context context) {
        Log.d("DualaidApkInfoUser", "initClientId: ");
        SharedPreferences sharedPreferences = context.getSharedPreferences("hello", Context.MODE_PRIVATE);
        String cqid = sharedPreferences.getString("statistics_cqid", "");
        // An id is built only when none is stored, so later calls keep the first value.
        if (TextUtils.isEmpty(cqid)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // At least six Android ID characters are required; otherwise nothing is saved and
            // getCqid keeps returning the empty string.
            if (androidId != null && androidId.length() > 5) {
                StringBuilder stringBuilder = new StringBuilder();
                String first3String = androidId.substring(0, 3);
                String last3String = androidId.substring(androidId.length() - 3, androidId.length());
                String currentTimeDigits = String.valueOf(System.currentTimeMillis());
                String last4CurrentTimeDigits = currentTimeDigits.substring(currentTimeDigits.length() - 4, currentTimeDigits.length());
                // The id is the first 3 and last 3 Android ID characters, then 4 trailing
                // millisecond digits, then 10 random characters, 20 in all. For example, ID
                // "abc123def" at a time ending in 1234 starts the id with "abcdef1234".
                stringBuilder.append(first3String);
                stringBuilder.append(last3String);
                stringBuilder.append(last4CurrentTimeDigits);
                Random mRandom = new Random();
                for (int i = 0; i < 10; i++) {
                    // nextInt(36) picks one base-36 digit: 0 to 9 are appended as digits and 10 to
                    // 35 map to 'a' through 'z', so 12 becomes 'c'.
                    int r = mRandom.nextInt(36);
                    if (r > 9) {
                        stringBuilder.append((char) (r - 10 + 'a'));
                    } else {
                        stringBuilder.append(r);
                    }
                }
                sharedPreferences.edit().putString("statistics_cqid", stringBuilder.toString()).apply();
            }
        }
    }

    /**
     * 检查是否是新用户
     */
    public static boolean checkNewUser(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("hello",
                Context.MODE_PRIVATE);
        // Reads true while the flag is absent and then stores false, so only the first call
        // returns true.
        boolean isNewUser = sharedPreferences.getBoolean("isNewUser",true);
        if (isNewUser){
            sharedPreferences.edit()
                    .putBoolean("isNewUser",false)
                    .apply();
        }
        return isNewUser;
    }

    public static void jumpToBrowser(Context context, String url) {
        Log.d("DualaidApkInfoUser", "jumpToBrowser: "+url);
        // Null or empty URLs are ignored. A failed start, such as no app able to handle the
        // intent, is printed instead of thrown.
        if (TextUtils.isEmpty(url)) return;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAgreed(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_info",Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("agree",false);
    }

}
