/*
 * Turns a JSON request of duration and intensity into a device vibration, or cancels vibration
 * when the duration is zero, negative or missing. Parse or vibration errors are only logged, and
 * an empty string is returned either way.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.os.VibrationEffect;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.deviceCapability.VibratorUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

/**
 * 设备振动功能
 */
public class VibrationFunction implements GalaSdkIFunction {


    @Override
    public Object call(String functionInfo, Activity activity) {
        //1、解析传递进来的参数信息
        try {
            //在函数信息中获取振动时长和强度信息
            JSONObject jsonObject = new JSONObject(functionInfo);
            //振动时长：duration，单位为毫秒，为0取消振动
            //振动强度：intensity，小数，范围0-1
            long duration = jsonObject.optLong("duration",0);
            double intensity = jsonObject.optDouble("intensity",-1D);

            //2、调用振动函数
            if(duration > 0){
                int realIntensity = -1;
                //振动强度需要转换
                if(intensity > 0){
                    // Scales the 0–1 fraction to the platform amplitude, e.g. 0.5 × 255 = 127.5,
                    // cast to 127. Values above 1 are capped at 255 next, and a missing or
                    // non-positive intensity passes -1 to VibratorUtil.
                    realIntensity = (int)(intensity*VibrationEffect.MAX_AMPLITUDE);
                    realIntensity = Math.min(realIntensity, VibrationEffect.MAX_AMPLITUDE);
                }
                //调用振动工具库
                VibratorUtil.vibrate(activity,duration,realIntensity);
            }else {
                //3、取消振动
                VibratorUtil.cancelVibrating(activity);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }

        //成功不需要返回值，属于单向通信
        return "";
    }
}
