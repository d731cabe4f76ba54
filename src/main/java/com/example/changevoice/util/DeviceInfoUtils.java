/*
 * Reads the CPU hardware name from /proc/cpuinfo by parsing each "key: value" line into a map and
 * returning the value under "Hardware". It returns null when that key is missing or reading fails.
 */
package com.example.changevoice.util;

import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.info.PhoneInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeviceInfoUtils extends PhoneInfo {

    private static final List<String> unsupportedModels = Arrays.asList("HRY-AL00", "HRY-TL00", "DUA-AL00", "DUA-TL00", "DRA-AL00", "DRA-TL00");


    public static String getCpuName() {
        BufferedReader reader = null;
        String cpuName = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            Map<String, String> infoMap = new HashMap<>();
            String s;
            while ((s = reader.readLine()) != null) {
                // The split is at the first colon followed by whitespace, limit two, so
                // "Hardware\t: X" gives key "Hardware\t" and value "X". A line like "flags:" with
                // nothing after the colon stays whole and is skipped.
                String[] strings = s.split(":\\s+", 2);
                if (strings.length > 1 && strings[0] != null && !TextUtils.isEmpty(strings[0].trim())) {
                    // Keys and values are trimmed, and a repeated key keeps its last value.
                    infoMap.put(strings[0].trim(), strings[1].trim());
                }
            }
            Log.d("PhoneInfoUser", "getCpuName: infoMap size = "+infoMap.size());
            cpuName = infoMap.get("Hardware");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("PhoneInfoUser", "getCpuName: cpuName = "+cpuName);
        return cpuName;
    }

}
