/*
 * Builds a JSON string with cpu0's maximum, minimum and current frequency, read as text from sysfs
 * files. The first two are read by running cat, the third with a file reader. Each reader returns
 * an empty string on failure, so one field can be empty while the others are filled.
 */
package com.rendario.sdkbase;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCpu0ParameterFunction {
    public static String getCpu0Parameter() {
        JSONObject jsonObject = new JSONObject();
        // Only a JSONException is caught here; the fields already put are kept, and the partial
        // object is returned.
        try {
            jsonObject.put("maxFreq", getMaxCpuFreq());
            jsonObject.put("minFreq", getMinCpuFreq());
            jsonObject.put("curFreq", getCurCpuFreq());
        } catch (JSONException e) {
            GalaLogManager.LogE(GalaLogManager.getThrowableStackTrace(e));
        }

        return jsonObject.toString();
    }

    /**
     * Runs cat on the maximum frequency file and joins its output in 24-byte reads. It returns the
     * trimmed text, or an empty string if starting or reading the process fails.
     */
    private static String getMaxCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[24];
            String tmpMax = "";
            while (in.read(buffer) != -1) {
                tmpMax = tmpMax + new String(buffer);
            }
            in.close();
            result = tmpMax;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.trim();
    }

    /**
     * Same steps as getMaxCpuFreq, applied to the minimum frequency file.
     */
    private static String getMinCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[24];
            String tmpMin = "";
            while (in.read(buffer) != -1) {
                tmpMin = tmpMin + new String(buffer);
            }
            in.close();
            result = tmpMin;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.trim();
    }

    /**
     * Reads only the first line of the file and trims it; a missing file or read error is logged
     * and an empty string is returned.
     */
    private static String getCurCpuFreq() {
        String result = "";
        try {
            FileReader fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            result = text.trim();
        } catch (FileNotFoundException e) {
            GalaLogManager.LogE(GalaLogManager.getThrowableStackTrace(e));
        } catch (IOException e) {
            GalaLogManager.LogE(GalaLogManager.getThrowableStackTrace(e));
        }

        return result;
    }
}
