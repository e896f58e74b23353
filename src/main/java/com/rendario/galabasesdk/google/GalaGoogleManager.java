/*
 * Works out the device's country code for the game. The lookup runs on a new thread for each call,
 * and the result is sent to the game as an SDK event.
 */
package com.rendario.galabasesdk.google;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.Locale;

public class GalaGoogleManager {
    public static final String EVENT_COUNTRY_CODE = "gala_base_get_country_code";

    /**
     * Looks the country up off the main thread and sends it to the game: the network's country,
     * else the SIM's, else the locale's, upper case.
     */
    public static void getCountryCodeAsync(Context context) {
        // Uses the application context, so the worker thread never holds on to the calling
        // activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String countryCode = getCountryCode(appContext);
                GalaLogManager.LogI("country code: " + countryCode);
                GalaBaseSdkInteractionHelper.dispatchEventToGame(EVENT_COUNTRY_CODE, countryCode);
            }
        }, "gala-country-code").start();
    }

    private static String getCountryCode(Context context) {
        String countryCode = null;
        // Any failure while asking the telephony service is logged. It leaves countryCode null, so
        // the code falls back to the locale below.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                countryCode = telephonyManager.getNetworkCountryIso();
                // Covers both null and "", for example on a device with no network or no SIM.
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = telephonyManager.getSimCountryIso();
                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        if (TextUtils.isEmpty(countryCode)) {
            // The default locale may have no country, and then the method returns "".
            countryCode = Locale.getDefault().getCountry();
        }
        // Locale.ROOT keeps the case mapping independent of the device language. For example, "tr"
        // becomes "TR" even under a Turkish locale.
        return countryCode.toUpperCase(Locale.ROOT);
    }
}
