package com.example.changevoice.statistics;

import android.content.Context;
import android.util.Log;

import com.example.changevoice.util.AppUtils;
import com.example.changevoice.util.DeviceInfoUtils;
import com.galtenor.kxqp.info.PhoneInfo;
import com.galtenor.staticslio.StatisticsManager;

public final class StatisticsInit {
    public static void initSdk(Context context) {
        // The same new-user flag feeds the basic info (as 1 or 0) and the final upload, so both
        // report the same value.
        boolean isNewUser = AppUtils.checkNewUser(context);
        Log.d("StaticSdk", "initSdk: " + isNewUser);
        StatisticsManager.initBasicInfo(
                context.getPackageName(),
                context.getPackageName() + ".staticslioprovider",
                "200",
                isNewUser ? 1 : 0
        );
        StatisticsManager.getInstance(context).setProductId(5000);
        // 864,000,000 ms is ten days.
        StatisticsManager.getInstance(context).setNewUserValidTime(864_000_000L);
        // 180,000 ms is three minutes.
        StatisticsManager.getInstance(context).setCheckPeriod(180_000L, 2);
        StatisticsManager.getInstance(context).enableLog(false);
        StatisticsManager.getInstance(context).saveToFile(false);

        // The common fields are all set before the upload call at the end of this method.
        StatisticsManager.getInstance(context).putExtra_common_info("uqid", AppUtils.getUqid(context));
        StatisticsManager.getInstance(context).putExtra_common_info("cqid", AppUtils.getCqid(context));
        StatisticsManager.getInstance(context).putExtra_common_info("imei", DeviceInfoUtils.getImei(context));
        StatisticsManager.getInstance(context).putExtra_common_info("brand", PhoneInfo.getBrand());
        StatisticsManager.getInstance(context).putExtra_common_info("manufacturer", PhoneInfo.getManufacturer());
        StatisticsManager.getInstance(context).putExtra_common_info("targetSdkVer", AppUtils.getTargetSdkVersion(context));
        StatisticsManager.getInstance(context).putExtra_common_info("apiLevel", PhoneInfo.getSdkVersion());
        StatisticsManager.getInstance(context).putExtra_common_info("cpuName", DeviceInfoUtils.getCpuName());
        StatisticsManager.getInstance(context).setBasicDataUrl("http://stats.example/newuserdata.php");
        StatisticsManager.getInstance(context).upLoadBasicInfoStaticData("105", "200", false, "DEF", isNewUser);
    }
}
