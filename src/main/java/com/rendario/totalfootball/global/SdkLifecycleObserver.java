package com.rendario.totalfootball.global;

import android.app.Activity;
import android.content.Intent;

import com.rendario.galabasesdk.base.BaseSdkLifecycleObserver;
import com.rendario.galarecord.RecordManager;

/**
 * GameEntry's SDK observer: besides the SDK's duties, hands the activity result to the screen
 * recorder and tells it when the activity stops.
 */
public class SdkLifecycleObserver extends BaseSdkLifecycleObserver {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        RecordManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
        Intent intent = new Intent(RecordManager.ACTION_GALA_LIFECYCLE_MESSAGE);
        intent.putExtra("message", "onStop");
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }
}
