/*
 * Forwards game lifecycle events to Firebase Analytics. Each callback parses its JSON string
 * argument and copies a fixed set of fields into a Bundle under the same keys. It then passes the
 * bundle and an event name to logEvent, which creates the FirebaseAnalytics instance on first use
 * from the main activity context and logs the event. onEvent is the generic path: the event name
 * comes from the payload itself, and each remaining key becomes a parameter. Parse failures are
 * logged and the event is dropped, while sdkInit, onPay, onShare and onStartPay send nothing.
 */
package com.rendario.galabasesdk.firebase;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.baseInterface.IGalaTraceSDKManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

//上报Firebase相关事件
public class GalaFirebaseManager implements IGalaTraceSDKManager
{
    /**
     * Created lazily by logEvent, not in sdkInit, so GalaContext.mainActivityContext must already
     * be set when the first event is reported.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private static Context context;

    @Override
    public void sdkInit(Context activity, String appId, String appKey)
    {

    }

    @Override
    public void onRegister(String data)
    {
        try
        {
            // optString yields "" and optInt/optLong yield 0 for absent keys, so a payload missing
            // a field still logs the event with empty or zero values; only text that is not a JSON
            // object reaches the catch.
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            bundle.putString( "roleId", dataJson.optString("roleId") );
            bundle.putString( "roleName", dataJson.optString("roleName") );
            bundle.putString( "zoneId", dataJson.optString("zoneId") );
            bundle.putString( "zoneName", dataJson.optString("zoneName") );
            logEvent("OnRegister", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }
    @Override
    public void onLogin(String data)
    {
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            bundle.putString( "roleId", dataJson.optString("roleId") );
            bundle.putString( "roleName", dataJson.optString("roleName") );
            bundle.putString( "zoneId", dataJson.optString("zoneId") );
            bundle.putString( "zoneName", dataJson.optString("zoneName") );
            // The lower-case name "onLogin" is the one logEvent matches to also set the Firebase
            // user id, so the other callbacks never change it.
            logEvent("onLogin", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }
    @Override
    public void onSetLevel(String data)
    {
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            bundle.putInt( "level", dataJson.optInt("level") );
            logEvent("OnSetLevel", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }
    @Override
    public void onReward(String data)
    {
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            // optLong keeps counts above the int range, e.g. 5000000000, which optInt would not
            // hold.
            bundle.putLong( "num", dataJson.optLong("num") );
            bundle.putString( "reason", dataJson.optString("reason") );
            logEvent("OnReward", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }
    @Override
    public void onPay(String data)
    {}
    @Override
    public void onShare(String data)
    {}
    @Override
    public void onStartPay(String data)
    {}

    @Override
    public void onPurchase(String data)
    {
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            bundle.putString( "item", dataJson.optString("item") );
            bundle.putInt( "num", dataJson.optInt("num") );
            bundle.putString( "priceInVirtualCurrency", dataJson.optString("priceInVirtualCurrency") );
            logEvent("OnPurchase", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }

    @Override
    public void onUse(String data)
    {
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            bundle.putString( "item", dataJson.optString("item") );
            bundle.putInt( "num", dataJson.optInt("num") );
            logEvent("OnUse", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }

    @Override
    public void onMissionBegin(String data)
    {
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            bundle.putString( "missionId", dataJson.optString("missionId") );
            logEvent("OnMissionBegin", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }

    @Override
    public void onMissionCompleted(String data)
    {
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            bundle.putString( "missionId", dataJson.optString("missionId") );
            logEvent("OnMissionCompleted", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }

    @Override
    public void onMissionFail(String data)
    {
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Bundle bundle = new Bundle();
            bundle.putString( "missionId", dataJson.optString("missionId") );
            bundle.putString( "reason", dataJson.optString("reason") );
            logEvent("OnMissionFail", bundle);
        }catch ( Exception ex )
        {
            GalaLogManager.e(ex);
        }
    }

    @Override
    public void onEvent(String data)
    {
        try
        {
            // getString throws JSONException when eventId is absent, so such a payload logs
            // nothing.
            JSONObject jsonObject = new JSONObject(data);
            String eventId = jsonObject.getString("eventId");
            // Removed before iterating so the event name is not also sent as a parameter.
            jsonObject.remove("eventId");
            Iterator<String> keys = jsonObject.keys();
            Bundle bundle = new Bundle();
            while (keys.hasNext())
            {
                String key = keys.next();
                Object value = jsonObject.get(key);
                // Only Integer values stay numeric; the rest are sent as text, e.g. 3.5 becomes
                // "3.5", true becomes "true", and a nested object its JSON text. A number too big
                // for int, such as 5000000000, is parsed as a Long and is also sent as text.
                if(value instanceof Integer)
                {
                    bundle.putInt( key, (Integer) value);
                }else
                {
                    bundle.putString( key, String.valueOf(value) );
                }
            }
            logEvent(eventId, bundle);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void logEvent(String eventName, Bundle bundle)
    {
        // The instance is created once and reused by every later event, with the context kept in
        // the static field.
        if(mFirebaseAnalytics == null)
        {
            context = GalaContext.mainActivityContext;
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        // A null or empty event name is skipped, e.g. an onEvent payload with "eventId":"".
        if(mFirebaseAnalytics != null && !TextUtils.isEmpty(eventName))
        {
            if("onLogin".equals(eventName))
            {
                GalaLogManager.LogD("Firabse 设置UserId：" + bundle.getString("roleId"));
                // The id is the bundle's roleId, which is "" when the login payload had no roleId.
                mFirebaseAnalytics.setUserId(bundle.getString("roleId"));
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);
            GalaLogManager.LogD("Firebase trace:" + eventName);
        }
    }

}
