/*
 * Reports which of a list of package names are installed on the device. findInterestedPackages
 * first builds the full list of installed package names. It then chooses plain or key=name
 * matching and returns "NIL" when nothing matches, when the input is null or empty, or when no
 * PackageManager is available.
 */
package com.rendario.sdkbase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {
    private static final String RESULT_EMPTY = "NIL";

    /*
     * 返回已安装的目标包，未找到时返回 NIL。
     * 入参为纯包名时以逗号分隔返回，入参为 key=包名 时以 {*} 分隔返回原条目。
     */
    public static String findInterestedPackages(Context context, String[] pkgs) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return RESULT_EMPTY;
        }
        // Under Android package visibility rules, this list holds only the packages the app is
        // allowed to see.
        List<PackageInfo> installedPackageList = pm.getInstalledPackages(0);
        List<String> installed = new ArrayList<>();
        for (PackageInfo pi : installedPackageList) {
            installed.add(pi.packageName);
        }

        String result = "";
        if (pkgs != null && pkgs.length > 0) {
            // The format is decided by the first entry alone. For ["a", "k=b"], plain mode is used
            // and "k=b" is compared whole as a package name.
            if (pkgs[0].indexOf('=') == -1) {
                result = findPlainPackages(installed, pkgs);
            } else {
                result = findKeyedPackages(installed, pkgs);
            }
        }

        if (result.isEmpty()) {
            result = RESULT_EMPTY;
        }
        return result;
    }

    private static String findPlainPackages(List<String> installed, String[] pkgs) {
        StringBuilder builder = new StringBuilder();
        for (String one : pkgs) {
            // Matches keep the input order, and an installed name listed twice appears twice in
            // the output.
            if (installed.contains(one)) {
                if (builder.length() != 0) {
                    builder.append(",");//分隔符为逗号
                }
                builder.append(one);
            }
        }
        return builder.toString();
    }

    private static String findKeyedPackages(List<String> installed, String[] pkgs) {
        StringBuilder builder = new StringBuilder();
        int separatorIndex;
        for (String one : pkgs) {
            separatorIndex = one.indexOf('=');
            // Entries with no "=" or with "=" as the last character, such as "k=", have no package
            // name and are skipped.
            if (separatorIndex == -1 || separatorIndex >= one.length() - 1) {
                continue;
            }
            // The name after the first "=" is tested, but the whole entry is returned. For
            // "k=com.x", "com.x" is looked up and "k=com.x" is appended.
            String packageName = one.substring(separatorIndex + 1);
            if (installed.contains(packageName)) {
                if (builder.length() != 0) {
                    builder.append("{*}"); // 分隔符
                }
                builder.append(one);
            }
        }
        return builder.toString();
    }
}
