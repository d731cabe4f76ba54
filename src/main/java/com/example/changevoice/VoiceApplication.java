/*
 * Sets up the application process, and initializes the client id and the statistics SDK only when
 * AppUtils reports that the user has agreed.
 */
package com.example.changevoice;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.example.changevoice.statistics.StatisticsInit;
import com.example.changevoice.util.AppUtils;

public class VoiceApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.d("VoiceApplication", "attachBaseContext: ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boolean agreed = AppUtils.isAgreed(this);
        Log.d("VoiceApplication", "onCreate: " + agreed);
        // Without agreement neither setup runs in this onCreate, so both are skipped for this
        // process launch.
        if (agreed) {
            AppUtils.initClientId(this);
            StatisticsInit.initSdk(this);
        }
    }
}
