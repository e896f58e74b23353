package com.rendario.galabasesdk.utils.deviceInfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.rendario.galabasesdk.utils.io.IoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceInfoUtil {
    private static final String THERMAL_DIR = "/sys/class/thermal";

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * CPU temperature in degrees Celsius from the kernel's thermal zones: the first zone whose type
     * names the CPU, else the first readable zone. -1 when the device exposes none.
     */
    public static float getCPUTemperature() {
        File[] zones = new File(THERMAL_DIR).listFiles();
        if (zones == null) {
            return -1f;
        }
        float first = -1f;
        for (File zone : zones) {
            if (!zone.getName().startsWith("thermal_zone")) {
                continue;
            }
            String temp = readLine(new File(zone, "temp"));
            if (temp == null) {
                continue;
            }
            float celsius;
            try {
                celsius = Float.parseFloat(temp);
            } catch (NumberFormatException e) {
                continue;
            }
            // Zones report millidegrees, a few report whole degrees.
            if (Math.abs(celsius) >= 1000) {
                celsius /= 1000f;
            }
            String type = readLine(new File(zone, "type"));
            if (type != null && type.toLowerCase().contains("cpu")) {
                return celsius;
            }
            if (first == -1f) {
                first = celsius;
            }
        }
        return first;
    }

    private static String readLine(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (Exception e) {
            return null;
        } finally {
            IoUtil.closeQuietly(reader);
        }
    }
}
