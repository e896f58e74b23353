/*
 * Sizes the Unity player view when the app runs in a multi-window or split screen, and reports the
 * app's size to the game. A property switch read once at construction turns the feature on. When
 * it is off, the lifecycle and mode callbacks only log. The activity forwards resume, pause,
 * multi-window and configuration changes; each of them except pause calls checkWidthAndHeight.
 * That method compares the window size with the cached size, re-applies getAdaptationLayoutParams
 * to the registered UnityPlayer and sends a size-changed event to the game. onTouchEvent passes on
 * to the player only the touches that land inside its on-screen bounds.
 */
package com.rendario.galabasesdk.utils.screen;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenAdapterManager {
    protected int displayWidth = 0;//屏幕宽
    protected int displayHeight = 0;//屏幕高

    //折叠屏适配
    private float scale =1.0f;
    protected boolean mIsInMultiWindowMode;         //是否多窗口模式
    private UnityPlayer mUnityPlayer = null;
    protected boolean mIsVisible;                            //当前是否可见
    protected int mAppWidth;                                 //应用宽
    protected int mAppHeight;                                //应用高
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor logs and checks it.
     */
    private boolean mIsOpen = "true".equalsIgnoreCase(
            FileUtil.readSDKPropertyInfo(GalaContext.applicationContext, "gala_base_screen_adapter_switch"));
    //单例
    private static class  SingletonHolder{
        /**
         * The holder class is loaded on the first getInstance call, so the property files are read
         * lazily and only once.
         */
        private final static ScreenAdapterManager sInstance=new ScreenAdapterManager();
    }
    public static ScreenAdapterManager getInstance(){
        return SingletonHolder.sInstance;
    }

    private  ScreenAdapterManager(){
        GalaLogManager.LogD("是否启用折叠屏适配:"+mIsOpen);
        if(!mIsOpen){
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        String scaleStr= FileUtil.readSDKPropertyInfo(GalaContext.applicationContext,"gala_base_screen_adapter_scale");
        // A missing value or the literal "unknow" falls back to the built-in default scale.
        if(!TextUtils.isEmpty(scaleStr)&&!scaleStr.equals("unknow")){
            scale=Float.valueOf(scaleStr);
        }else{
            scale= 0.7692308F;
        }
    }

    /**
     * 获取带高宽比的布局参数，为了适配多窗口模式
     * @return  FrameLayout.LayoutParams 布局参数
     * */
    public FrameLayout.LayoutParams getAdaptationLayoutParams(){
        displayWidth = getAppWidth();
        displayHeight = getAppHeight();
        // The height is capped only when adaptation is allowed, the switch is on and the app is in
        // multi-window mode. For example, width 1000, height 900 and scale 0.5 give min(500, 900)
        // = 500, a full-width band of 500 px centred vertically.
        if(isScreenAdaptationNeed()&&mIsOpen&&mIsInMultiWindowMode){
            displayHeight=Math.min((int) (displayWidth * scale),displayHeight);
            GalaLogManager.LogD("需要屏幕适配 宽:"+displayWidth+" 高:"+displayHeight);
            return new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, displayHeight, Gravity.CENTER);
        }else{
            if(!mIsInMultiWindowMode){
                GalaLogManager.LogD("全屏模式 不需要屏幕适配 宽:"+displayWidth+" 高:"+displayHeight);
            }
        }
        // Every other case fills the parent. displayWidth and displayHeight still hold the
        // measured size, and checkWidthAndHeight reports those values.
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }
    /**
     * 判断是否需要屏幕分屏适配
     * */
    public Boolean isScreenAdaptationNeed(){
        String ignoreStr = FileUtil.readSDKPropertyInfo(GalaContext.applicationContext, "gala_base_screen_adapter_ignore");
        if(ignoreStr.equalsIgnoreCase("true")){
            GalaLogManager.LogD("不适配分屏");
            return false;
        }
        //特殊情况处理
        if((Build.MANUFACTURER.contains("VIVO")||Build.MANUFACTURER.contains("vivo"))&&(Build.MODEL.contains("x21")||Build.MODEL.contains("X21"))){
            return false;
        }
        return true;
    }
    /*
    获取APP屏幕宽
     */
    public int getAppWidth(){
        Point point=getScreenPoint();
        return point.x;
    }
    /*
    获取APP屏幕高
     */
    public int getAppHeight(){
        Point point=getScreenPoint();
        return point.y;
    }
    private Point getScreenPoint(){
        // Assumes the main activity context has already been set to an Activity.
        Activity activity= (Activity)GalaContext.mainActivityContext;
        Display display =activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // In multi-window mode getSize gives the app's window area. In full screen getRealSize
        // gives the whole display, including system decoration areas.
        if(mIsInMultiWindowMode){
            GalaLogManager.LogD("当前是多窗口模式");
            display.getSize(point);
        }else{
            GalaLogManager.LogD("当前是全屏模式");
            display.getRealSize(point);
        }
        return point;
    }

    /*
     * 触摸事件拦截，针对多窗口触摸区域不对应拦截
     * */
    public boolean onTouchEvent(MotionEvent event) {
        //拦截触摸区域不在屏幕内的事件
        if(null==mUnityPlayer){
            return false;
        }
        // Raw coordinates are absolute screen positions, so they match the view's
        // getLocationOnScreen frame even when the window is offset in split screen.
        int x= (int) event.getRawX();
        int y=(int) event.getRawY();
        if(!isTouchPointInView(mUnityPlayer,x,y)){
            GalaLogManager.LogE("触碰区域在屏幕外,不传入unity");
            return false;
        }
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * 判断触摸点是否在屏幕内
     * @param view
     * @param x 指定的x ,屏幕绝对坐标
     * @param y 指定的y
     * @return 是在屏幕内True
     */
    private Boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        // Bounds use the measured size and both edges are inclusive. A view at left 0 with width
        // 100 accepts x from 0 through 100.
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        if (y >= top && y <= bottom && x >= left
                && x <= right) {
            return true;
        }
        return false;
    }

    /*
    设置可见性激活
     */
    public void onResume(){
        if(!mIsOpen){
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        // Visibility must be set before the check, because checkWidthAndHeight ignores changes
        // while the app is not visible.
        mIsVisible=true;
        checkWidthAndHeight();
    }
    /*
    设置可见性关闭
     */
    public void onPause(){
        if(!mIsOpen){
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        // Only clears the flag. A size change while paused leaves the cache untouched, so it is
        // picked up on the next resume.
        mIsVisible=false;
    }

    /**
     * 分屏模式变化回调
     * @param isInMultiWindowMode 是否多窗口模式
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        if(!mIsOpen){
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        GalaLogManager.LogD("onMultiWindowModeChanged");
        mIsInMultiWindowMode=isInMultiWindowMode;
        checkWidthAndHeight();
    }

    /*
    屏幕变化的回掉
     */
    public void onConfigurationChanged(Configuration configuration){
        if(!mIsOpen){
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        GalaLogManager.LogD("onConfigurationChanged");
        Activity activity= (Activity) GalaContext.mainActivityContext;
        // Reads the mode from the activity, because a configuration change can arrive without a
        // separate multi-window callback.
        mIsInMultiWindowMode=activity.isInMultiWindowMode();
        checkWidthAndHeight();
    }
    //检查应用的宽高并设置布局参数
    private void checkWidthAndHeight() {
        // The width and height are queried in two separate calls, and each call reads the display
        // again.
        int appWidth = getAppWidth();
        int appHeight = getAppHeight();
        // The cache is only updated when a change is actually handled, so a repeat of the same
        // size is skipped. A change seen while not visible is retried later.
        if ((mAppWidth == appWidth && mAppHeight == appHeight)||!mIsVisible) {
            GalaLogManager.LogD("应用宽高未发生变化或者当前不可见不必处理:" + mAppWidth + ":" + mAppHeight);
            return;
        }
        mAppWidth = appWidth;
        mAppHeight = appHeight;
        GalaLogManager.LogD("应用宽高发生变化需要处理:" + mAppWidth + ":" + mAppHeight);
        if (isScreenAdaptationNeed()) {
            // Layout params are applied only after setUnityPlayerObject. Until then displayWidth
            // and displayHeight keep their earlier values, which start at zero.
            if (null != mUnityPlayer) {
                mUnityPlayer.setLayoutParams(getAdaptationLayoutParams());
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("width", mAppWidth);
            jsonObject.put("height", mAppHeight);
            jsonObject.put("displayWidth", displayWidth);
            jsonObject.put("displayHeight", displayHeight);
            GalaLogManager.LogD("分屏-当前屏幕宽高：" + jsonObject.toString());
            // The game receives both the raw app size and the display size used for the layout.
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_display_size_changed", jsonObject.toString());
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
    }
    /*
     * 设置需要修改的UnityPlayer
     */
    public void setUnityPlayerObject(UnityPlayer unityPlayer){
        mUnityPlayer = unityPlayer;
    }
}
