/*
 * Tracks display ids reported through a DisplayManager listener and publishes, in the static
 * missingDisplayId, a non-default display the manager can no longer resolve. Each add, change or
 * remove event updates the id set under the listener's lock and then rescans it, so
 * missingDisplayId reflects the most recent scan.
 */
package com.netease.mobsec.deviceid;

import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.HashSet;
import java.util.Set;

public class SdkStateHolder {

    /**
     * Keeps every id seen in add or change events and drops ids on removal; the stored manager is
     * queried to see which recorded ids still resolve.
     */
    public static class DisplayCallback implements DisplayManager.DisplayListener {

        public final DisplayManager displayManager;
        public final Set<Integer> displayIds = new HashSet<>();

        public DisplayCallback(DisplayManager displayManager) {
            this.displayManager = displayManager;
        }

        /**
         * 显示器添加回调
         *
         * @param displayId 显示器id
         */
        @Override
        public void onDisplayAdded(int displayId) {
            // The lock guards the HashSet, which is not thread-safe; exceptions are swallowed
            // rather than thrown back to the event dispatcher.
            synchronized (this) {
                try {
                    displayIds.add(displayId);
                    refreshDisplays();
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * 显示器修改回调
         *
         * @param displayId 显示器id
         */
        @Override
        public void onDisplayChanged(int displayId) {
            synchronized (this) {
                try {
                    // Changed ids are added too, so a display first seen through a change event is
                    // still tracked.
                    displayIds.add(displayId);
                    refreshDisplays();
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * 显示器删除回调
         *
         * @param displayId 显示器id
         */
        @Override
        public void onDisplayRemoved(int displayId) {
            synchronized (this) {
                try {
                    // A removed id leaves the set before the rescan, so it is never reported as
                    // missing; only ids still recorded but unresolvable count.
                    displayIds.remove(displayId);
                    refreshDisplays();
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * 记录已无法通过显示器管理类获取到的非默认显示器id
         */
        public final void refreshDisplays() {
            // Reset first, so a scan that finds nothing leaves 0. With several unresolvable ids,
            // the last one iterated wins, and HashSet order is unspecified.
            SdkStateHolder.missingDisplayId = 0;
            Set<Integer> snapshot = new HashSet<>(displayIds);
            if (snapshot.size() <= 0) {
                return;
            }
            for (Integer id : snapshot) {
                // Example: with recorded ids {0, 2} and getDisplay(2) returning null, id 0 is
                // skipped and missingDisplayId becomes 2.
                if (id.intValue() == Display.DEFAULT_DISPLAY) {
                    continue;
                }
                try {
                    if (displayManager.getDisplay(id) == null) {
                        SdkStateHolder.missingDisplayId = id;
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }
    /**
     * volatile so values written on the callback thread are visible to readers on other threads.
     */
    public static volatile boolean initialized;

    public static volatile int missingDisplayId;

    /**
     * Same in-place byte scheme as the other decodeString methods with its own constants; an empty
     * salt with a non-empty array throws ArithmeticException.
     */
    public static String decodeString(char[] s, String salt) {
        int saltLen = salt.length();
        for (int pos1 = 0; pos1 < s.length; pos1++) {
            char char1 = s[pos1];
            if (char1 > 0xff) {
                char result1 = (char) ((char1 ^ (salt.charAt(pos1 % saltLen) & 0xff)) & 0xffff);
                s[pos1] = result1;
            } else {
                int char2 = ((((char1 << 7 | char1 >> 1) & 0xff) + pos1 & 0xff) ^ pos1) & 0xff;
                char2 += 0x8b;
                char2 &= 0xff;
                char2 = ((char2 << 7 & 0xff ^ char2 >> 1 & 0xff) & 0xff);
                char2 -= 0x75;
                char2 &= 0xff;
                char2 = ((char2 << 5 & 0xff | char2 >> 3 & 0xff) & 0xff);
                char2 ^= (salt.charAt(pos1 % saltLen) & 0xff);
                char2 &= 0xff;
                s[pos1] = (char) char2;
            }
        }
        return new String(s);
    }
}
