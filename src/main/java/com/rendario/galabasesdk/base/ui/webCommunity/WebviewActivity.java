/*
 * Shows a web page in a full-screen WebView screen and bridges it to the host game and SDK.
 * Callers start it through launch, which packs the URL, orientation, fallback and side-button
 * flags into intent extras. onCreate picks the orientation and registers a receiver that closes
 * the screen. initViews then builds the WebView, its clients and the side bar, and
 * onConfigurationChanged calls it again. Pages call back through the object exposed as GalaJs to
 * cache strings in shared preferences, share, set the file type, reopen or close the screen. File
 * picks flow from MyWebChromeClient through the two pending callback fields to onActivityResult.
 * Open and close events go to the game and depend on the tag extra.
 */
package com.rendario.galabasesdk.base.ui.webCommunity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.functions.JumpAppFunction;
import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.base.util.WebViewUtils;
import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.deviceInfo.DisplayUtils;
import com.rendario.galabasesdk.utils.image.ImageDispose;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends Activity {
    /**
     * The interval is in milliseconds and is checked against the single lastClickTimeMillis field.
     * That field is shared by the refresh, back and browse buttons, so a tap on any one of them
     * also blocks the other two for the next second.
     */
    private static final int CLICK_TIME_INTERVAL = 1000; // 1秒内只能有一次

    /**
     * These are the intent extra keys written by the nine-argument launch and read back in
     * onCreate and initViews; both sides must use the same strings.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_IS_LANDSCAPE = "isLandscape";
    private static final String EXTRA_OPEN_IN_BROWSER_ON_FAIL = "openInBrowserOnFail";
    private static final String EXTRA_TAG = "tag";
    private static final String EXTRA_SHOW_CLOSE_BUTTON = "showCloseButton";
    private static final String EXTRA_SHOW_REFRESH_BUTTON = "showRefreshButton";
    private static final String EXTRA_SHOW_BACK_BUTTON = "showBackButton";
    private static final String EXTRA_SHOW_OPEN_IN_EXTERNAL_BROWSER_BUTTON = "showOpenInExternalBrowserButton";

    /**
     * When webTag equals this value, onCreate applies the page's cached orientation and the open
     * and close events use their community names.
     */
    public static final String TAG_COMMUNITY = "tag_community";

    private WebView webView;
    private FrameLayout videoLayout;
    /**
     * These are the pending file-chooser callbacks. uploadMessage is set by the openFileChooser
     * overloads and takes one Uri; uploadMessageAboveL is set by onShowFileChooser and takes an
     * array. onActivityResult answers whichever is set and clears it.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * This request code is passed to MediaFileChooser; onActivityResult treats a result as a file
     * pick only when it carries this code.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Set from the tag extra in onCreate and possibly null when no tag was given. Comparisons use
     * TAG_COMMUNITY.equals or TextUtils, so a null tag simply fails to match.
     */
    private String webTag = "";

    /**
     * Time of the last accepted side-button tap. It starts at 0, so the first tap always passes
     * the interval check.
     */
    private long lastClickTimeMillis;

    /**
     * 打开WebviewActivity
     *
     * @param mContext
     * @param url         需要打开的地址
     * @param isLandscape 是否是横屏
     * @param tag         区分webview类型
     */
    public static void launch(Context mContext, String url, boolean isLandscape, String tag) {
        // Delegates with the browser fallback and all four side buttons turned off, so the side
        // bar stays hidden.
        launch(mContext, url, isLandscape, false, tag, false, false, false, false);
    }

    public static void launch(Context mContext, String url, boolean isLandscape, boolean openInBrowserOnFail, String tag,
                              boolean showCloseButton, boolean showRefreshButton, boolean showBackButton, boolean showOpenInExternalBrowserButton) {
        // getIntent() later returns this same intent with these extras; GALAJS_REOPENWEB relies on
        // that when it restarts the screen.
        Intent intent = new Intent(mContext, WebviewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_IS_LANDSCAPE, isLandscape);
        intent.putExtra(EXTRA_OPEN_IN_BROWSER_ON_FAIL, openInBrowserOnFail);
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_SHOW_CLOSE_BUTTON, showCloseButton);
        intent.putExtra(EXTRA_SHOW_REFRESH_BUTTON, showRefreshButton);
        intent.putExtra(EXTRA_SHOW_BACK_BUTTON, showBackButton);
        intent.putExtra(EXTRA_SHOW_OPEN_IN_EXTERNAL_BROWSER_BUTTON, showOpenInExternalBrowserButton);

        mContext.startActivity(intent);
    }

    /**
     * These are the function names a page passes as jsname to jsSupport. A name not listed here
     * matches no case and gets "true" back with nothing done.
     */
    private final static String GALAJS_SET_FILE_CHOOSE_TYPE = "GALAJS_SET_FILE_CHOOSE_TYPE";
    private final static String GALAJS_SHARE = "GALAJS_SHARE";
    private final static String GALAJS_REOPENWEB = "GALAJS_REOPENWEB";
    private final static String GALAJS_SETCACHESTRING = "GALAJS_SETCACHESTRING";
    private final static String GALAJS_GETCACHESTRING = "GALAJS_GETCACHESTRING";
    private final static String GALAJS_CLOSEWEB = "GALAJS_CLOSEWEB";
    /**
     * Keys a page caches are kept apart from the SDK's own preferences under this prefix.
     */
    private final static String WEB_CACHE_KEY_PREFIX = "web_cache_";

    /**
     * The WebView exposes this object to page scripts as GalaJs, and calls its annotated methods
     * on a WebView background thread rather than on the UI thread.
     */
    public class JavascriptSupport {
        /**
         * 给H5使用的方法
         *
         * @param jsname 接口名
         * @param value  值
         * @return 结果
         */
        @JavascriptInterface
        public String jsSupport(String jsname, String value) {
            GalaLogManager.LogI("Called jsSupport, functionName: " + jsname + ", data: " + value);
            // The string returned goes back to the script. It is "false" when a JSON payload fails
            // to parse, the cached text for GALAJS_GETCACHESTRING, and "true" in every other case.
            switch (jsname) {
                case GALAJS_SETCACHESTRING:
                    try {
                        // value must be a JSON object, and each of its keys is stored under the
                        // prefix. For example, {"lang":"en"} writes "en" to web_cache_lang.
                        // getString turns non-string values into their text form.
                        JSONObject json = new JSONObject(value);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String cacheValue = json.getString(key);
                            GalaLogManager.LogD("webCommunity-setCacheString:key:" + key + " value:" + cacheValue);
                            SharedPreferenceManager.putString(WEB_CACHE_KEY_PREFIX + key, cacheValue, WebviewActivity.this);
                        }
                    } catch (JSONException e) {
                        GalaLogManager.e(e);
                        return "false";
                    }
                    break;
                case GALAJS_GETCACHESTRING:
                    GalaLogManager.LogD("webCommunity-getCacheString:key:" + value);
                    // Returns the empty string when the key was never set.
                    return SharedPreferenceManager.getString(WEB_CACHE_KEY_PREFIX + value, "", WebviewActivity.this);
                case GALAJS_CLOSEWEB:
                    finish();
                    break;
                case GALAJS_REOPENWEB:
                    GalaLogManager.LogD("webCommunity-reopenWeb");
                    // Restarts with the same intent, so the URL, tag and button extras are reused,
                    // and the zero transitions suppress the animations. The old instance's
                    // onDestroy sends a close event and the new instance sends its own open event.
                    finish();
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                    break;
                case GALAJS_SET_FILE_CHOOSE_TYPE:
                    int type;
                    try {
                        // A non-numeric value falls back to type 1, the same as the field's
                        // starting value.
                        type = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        type = 1;
                        GalaLogManager.logE(e);
                    }
                    fileChooseType = type;
                    MediaFileChooser.setChooseType(WebviewActivity.this, fileChooseType);
                    break;
                case GALAJS_SHARE:
                    try {
                        JSONObject json = new JSONObject(value);
                        // All six fields are required. A missing one throws JSONException, so the
                        // call returns "false" and nothing is shared.
                        String shareWayType = json.getString("shareWayType");
                        String shareType = json.getString("shareType");
                        String imageUrl = json.getString("imageUrl");
                        String content = json.getString("content");
                        String title = json.getString("title");
                        String link = json.getString("link");
                        GalaLogManager.LogD("webCommunity-shareshareWayType:" + shareWayType + "shareType:"
                                + shareType + "imageUrl:" + imageUrl + "content:" + content
                                + "title:" + title + "link:" + link);
                        // Any imageUrl containing "http" is treated as remote and downloaded
                        // first, and sharing then uses the downloaded path. An empty path only
                        // logs. Any other imageUrl is passed on unchanged as the image path.
                        if (imageUrl.contains("http")) {
                            //先下载图片
                            ImageDispose.downloadImage(imageUrl, new ImageDispose.ImageListener() {
                                @Override
                                public void onResult(String path) {
                                    if (!TextUtils.isEmpty(path))
                                        callBaseShare(shareWayType, shareType, path, content, title, link);
                                    else
                                        Log.e("GalaLogManager", "web社区未正常分享！！");
                                }
                            });
                        } else {
                            callBaseShare(shareWayType, shareType, imageUrl, content, title, link);
                        }
                    } catch (JSONException e) {
                        GalaLogManager.e(e);
                        return "false";
                    }
                    break;
            }
            return "true";
        }

        /**
         * Has the same effect as jsSupport with GALAJS_CLOSEWEB, but takes no payload.
         */
        @JavascriptInterface
        public void closeWeb() {
            finish();
        }
    }

    /**
     * Rebuilds the share fields into one JSON string and passes it to the SDK function named
     * gala_base_sdk_share. The host activity passed is GalaContext.mainActivityContext, not this
     * screen. A JSON error is only printed.
     */
    private void callBaseShare(String shareWayType, String shareType, String imageUrl, String content, String title, String link) {
        JSONObject shareJson = new JSONObject();
        try {
            shareJson.put("shareWayType", shareWayType);
            shareJson.put("shareType", shareType);
            shareJson.put("title", title);
            shareJson.put("content", content);
            shareJson.put("imageUrl", imageUrl);
            shareJson.put("link", link);
            GalaBaseSdkManager.getGalaBaseSdkManagerInstance().getGalaBaseSdkFunction("gala_base_sdk_share")
                    .call(shareJson.toString(), (Activity) GalaContext.mainActivityContext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type last set by the page through GALAJS_SET_FILE_CHOOSE_TYPE.
     */
    private int fileChooseType = 1;
    /**
     * Created and registered in onCreate, then unregistered and cleared in onDestroy.
     */
    private MyBroadcastReceiver myBroadcastReceiver;
    private IntentFilter intentFilter;
    /**
     * 开始启动activity的方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        webTag = intent.getStringExtra(EXTRA_TAG);

        // The lookup adds the same prefix as GALAJS_SETCACHESTRING, so a page can set this through
        // the bridge with the key GalaWebCommunityOrientation. "landscape" in any letter case
        // picks sensor landscape, and any other non-empty value picks portrait.
        String orientation = SharedPreferenceManager.getString(WEB_CACHE_KEY_PREFIX + "GalaWebCommunityOrientation", "", this);

        if (TAG_COMMUNITY.equals(webTag) && !TextUtils.isEmpty(orientation)) {
            GalaLogManager.LogD("WebviewActivity:orientation:" + orientation);
            if (orientation.equalsIgnoreCase("landscape"))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // This path is used for tags other than community, or when the page has cached no
            // orientation.
            boolean isLandscape = intent.getBooleanExtra(EXTRA_IS_LANDSCAPE, false);
            GalaLogManager.LogD("WebviewActivity:orientation:跟随上一个页面" + "-isLandscape" + isLandscape);
            if (isLandscape)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // A broadcast with this action closes the screen through MyBroadcastReceiver. On API 26
        // and later it is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps are
        // not delivered to it.
        intentFilter = new IntentFilter();
        intentFilter.addAction("gala.web.community.notify");
        myBroadcastReceiver = new MyBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, intentFilter);
        }
        // initViews runs last, after the orientation has been requested.
        initViews();
    }

    /**
     * Also called from onConfigurationChanged, so it must cope with an existing WebView. Each call
     * inflates the layout again, replaces the WebView and loads the URL from the start.
     */
    private void initViews() {
        final Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        boolean openInBrowserOnFail = intent.getBooleanExtra(EXTRA_OPEN_IN_BROWSER_ON_FAIL, false);
        GalaLogManager.LogD("正在加载:" + url);
        //适配刘海屏和挖孔全面屏
        if (DisplayUtils.isLandscape(this)) {
            adaptNotchScreen(this, true);
        } else {
            //隐藏底部虚拟按键
            hideNavigation(this);
        }
        // If the layout fails to inflate, it shows a toast and logs at level 3 through
        // LogManagerHelper. It then opens the URL in an external browser if openInBrowserOnFail is
        // set, and finishes.
        try {
            setContentView(R.layout.activity_web_community_view);
        } catch (Exception e) {
            Toast.makeText(WebviewActivity.this, "WebView load failed!", Toast.LENGTH_SHORT).show();
            GalaLogManager.LogE("WebviewActivity setContentView 异常");
            GalaLogManager.logE(e);
            LogManagerHelper.getInstance().log(WebviewActivity.this, 3,
                    "WebView 加载异常: " + e, "WebViewActivity");

            //如果开启了加载失败时跳转到外部浏览器的选项，则跳转到外部浏览器
            if (openInBrowserOnFail) {
                GalaLogManager.LogI("跳转到外部浏览器打开");
                JumpAppFunction.JumpByBrowser(this, url);
            }

            finish();
            return;
        }

        // On a repeat call the previous WebView is stopped and destroyed before the new layout's
        // view is looked up. Page state is lost and the URL loads again.
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
        this.webView = super.findViewById(R.id.webview);
        videoLayout = super.findViewById(R.id.video);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl, so scripts on the first page can already reach
        // GalaJs.
        this.webView.addJavascriptInterface(new JavascriptSupport(), "GalaJs");
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        // Appends " Gala/Community" to the default user agent, which lets the served page detect
        // this screen.
        String userAgent = this.webView.getSettings().getUserAgentString() + " Gala/Community";
        this.webView.getSettings().setUserAgentString(userAgent);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setWebChromeClient(new MyWebChromeClient());
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 正常的 http url: 在 WebView 中打开
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    // tag 为 WebPay 时，其它 url 交给外部应用打开
                } else if ("WebPay".equals(webTag)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                }
                // Returning true in every case means the WebView never navigates on its own. http
                // and https are loaded explicitly; other schemes under any tag but WebPay are
                // dropped.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.e("Ssl Error:", handler.toString() + "error:" + error);
                final AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);
                AlertDialog dialog = builder.create();
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";

                dialog.setTitle("SSL Certificate Error");
                dialog.setMessage(message);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Page load errors are only logged. openInBrowserOnFail applies to layout
                // inflation failure, not to these errors.
                Log.d("Failure Url :", failingUrl);
            }

        });
        this.webView.loadUrl(url);

        // Keeps initViews from sending a second open event when it runs again after a
        // configuration change. The flag belongs to each instance, so a reopened screen reports
        // open again.
        if (!isOpened) {
            isOpened = true;
            dispatchWebViewOpenEvent();
        }

        // 初始化侧边按钮
        boolean showCloseButton = intent.getBooleanExtra(EXTRA_SHOW_CLOSE_BUTTON, false);
        boolean showRefreshButton = intent.getBooleanExtra(EXTRA_SHOW_REFRESH_BUTTON, false);
        boolean showBackButton = intent.getBooleanExtra(EXTRA_SHOW_BACK_BUTTON, false);
        boolean showOpenInExternalBrowserButton = intent.getBooleanExtra(EXTRA_SHOW_OPEN_IN_EXTERNAL_BROWSER_BUTTON, false);
        initSideBar(showCloseButton, showRefreshButton, showBackButton, showOpenInExternalBrowserButton);
    }

    private void initSideBar(boolean showCloseButton, boolean showRefreshButton, boolean showBackButton, boolean showOpenInExternalBrowserButton) {
        // 展示任意一个按钮，侧边控制栏就应该显示
        boolean showSideBar = showCloseButton || showRefreshButton || showBackButton || showOpenInExternalBrowserButton;

        // The side bar is shown only if at least one flag is set; each button is then shown and
        // given a listener only when its own flag is set.
        View buttonLl = findViewById(R.id.buttonLl);
        if (!showSideBar) {
            buttonLl.setVisibility(View.GONE);
            return;
        }

        buttonLl.setVisibility(View.VISIBLE);

        final ImageView closeIv = buttonLl.findViewById(R.id.closeIv);
        if (showCloseButton) {
            closeIv.setVisibility(View.VISIBLE);
            closeIv.requestFocus();
            closeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            closeIv.setVisibility(View.GONE);
        }

        final ImageView refreshIv = buttonLl.findViewById(R.id.refreshIv);
        if (showRefreshButton) {
            refreshIv.setVisibility(View.VISIBLE);
            refreshIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field at tap time, because initViews may have replaced the WebView
                    // since the listener was set.
                    final WebView webView = WebviewActivity.this.webView;
                    if (webView != null) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // 短时间内不能重复点击
                        if (currentTimeMillis - lastClickTimeMillis < CLICK_TIME_INTERVAL) {
                            return;
                        }

                        lastClickTimeMillis = currentTimeMillis;

                        webView.reload();
                    }
                }
            });
        } else {
            refreshIv.setVisibility(View.GONE);
        }

        final ImageView backIv = buttonLl.findViewById(R.id.backIv);
        if (showBackButton) {
            backIv.setVisibility(View.VISIBLE);
            backIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final WebView webView = WebviewActivity.this.webView;
                    if (webView != null) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // 短时间内不能重复点击
                        if (currentTimeMillis - lastClickTimeMillis < CLICK_TIME_INTERVAL) {
                            return;
                        }

                        lastClickTimeMillis = currentTimeMillis;

                        // With no history, the tap still uses up the interval but does nothing.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                }
            });
        } else {
            backIv.setVisibility(View.GONE);
        }

        final ImageView browseIv = buttonLl.findViewById(R.id.browseIv);
        if (showOpenInExternalBrowserButton) {
            browseIv.setVisibility(View.VISIBLE);
            browseIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // 短时间内不能重复点击
                    if (currentTimeMillis - lastClickTimeMillis < CLICK_TIME_INTERVAL) {
                        return;
                    }

                    lastClickTimeMillis = currentTimeMillis;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the page currently shown, which after in-page navigation can differ
                    // from the launch URL. If no app can open it, the failure is only logged.
                    intent.setData(Uri.parse(webView.getUrl()));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                }
            });
        } else {
            browseIv.setVisibility(View.GONE);
        }

        // The padding needs the laid-out size, so it runs after layout through post. Landscape
        // uses the bar width and portrait its height. For a width of 94, 94*34/94/2 gives 17 on
        // every side; for a height of 188, 188*55/94/2 gives 55. Integer division truncates at
        // each step.
        buttonLl.post(new Runnable() {
            @Override
            public void run() {
                // 设置 icon 的边距
                int padding = 0;
                if (DisplayUtils.isLandscape(WebviewActivity.this)) {
                    padding = buttonLl.getWidth() * 34 / 94 / 2;
                } else {
                    padding = buttonLl.getHeight() * 55 / 94 / 2;
                }

                closeIv.setPadding(padding, padding, padding, padding);
                refreshIv.setPadding(padding, padding, padding, padding);
                backIv.setPadding(padding, padding, padding, padding);
                browseIv.setPadding(padding, padding, padding, padding);
            }
        });
    }

    /**
     * mimeType is null when it comes from the one-argument openFileChooser.
     */
    private void openImageChooserActivity(String mimeType) {
        MediaFileChooser.chooseFileWithMimeType(this, mimeType, FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // With no pending callback the result is ignored, including the page event and the
            // success or failure mark.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (result == null) {
                MediaFileChooser.markCurrentChooseTypeFailed(this);
            } else {
                MediaFileChooser.markCurrentChooseTypeSuccess(this);
            }

            //回传web选择结果
            WebViewUtils.dispatchEventToWeb(webView, "CHOOSE_FILE_RESULT", String.valueOf(result != null));

            // The array callback comes first and reads multi-select ClipData itself, while the
            // single callback only gets intent.getData().
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Builds the Uri array. ClipData items fill it first, then a non-null data string replaces
        // it with one element. Two ClipData items and no data string give length 2. A cancel or a
        // null intent gives null.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
        }
        // The callback is answered once and then cleared, so a later result cannot reach it.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    protected void onDestroy() {
        // Sends the close event first, then releases the WebView, the callbacks and the receiver.
        // Under the WebPay tag, closing the screen also sends gala_base_sdk_pay_success to the
        // game, whatever the page did.
        GalaLogManager.LogD("WebviewActivity:onDestroy");

        dispatchWebViewCloseEvent();

        super.onDestroy();
        final WebView webView = this.webView;
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            this.webView = null;
        }
        videoLayout = null;
        uploadMessage = null;
        uploadMessageAboveL = null;
        if (myBroadcastReceiver != null) {
            unregisterReceiver(myBroadcastReceiver);
            myBroadcastReceiver = null;
        }
        intentFilter = null;

        if (TextUtils.equals(webTag, "WebPay")) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_success");
        }
    }

    /**
     * Plays full-screen video by moving the page's custom view into videoLayout above the page.
     * For file chooser requests it stores the callback and opens MediaFileChooser.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            mCustomView.setVisibility(View.VISIBLE);
            mCustomViewCallback = callback;
            videoLayout.addView(mCustomView);
            videoLayout.setVisibility(View.VISIBLE);
            videoLayout.bringToFront();
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mCustomView == null)
                return;

            // The callback is told the view is hidden after the view has been removed; any
            // exception it throws is ignored.
            mCustomView.setVisibility(View.GONE);
            videoLayout.removeView(mCustomView);
            mCustomView = null;
            videoLayout.setVisibility(View.GONE);
            try {
                mCustomViewCallback.onCustomViewHidden();
            } catch (Exception e) {

            }
        }

        //扩展浏览器上传文件
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadMessage = uploadMsg;
            openImageChooserActivity(null);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            openImageChooserActivity(acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            openImageChooserActivity(acceptType);
        }

        @SuppressWarnings("all")
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
            // Only the first accept type is passed to the chooser. Returning true tells the
            // WebView that the callback will be answered later.
            uploadMessageAboveL = uploadMsg;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            openImageChooserActivity(acceptTypes[0]);
            return true;
        }
    }

    /**
     * On API 28 and later, makes the window full screen and lets content extend into short-edge
     * display cutouts. Below that it only hides navigation, when hideNav is set.
     */
    public static void adaptNotchScreen(Activity activity, boolean hideNav) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window win = activity.getWindow();
            win.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            win.setAttributes(lp);
        }
        if (hideNav) {
            hideNavigation(activity);
        }
    }

    /**
     * Sticky immersive mode hides the navigation bar, which comes back briefly on a swipe. It sets
     * the decor view flags to just these two, replacing any set before.
     */
    public static void hideNavigation(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // 向游戏发消息
    private void dispatchEventToGame(String event) {
        // Forwards only when the tag is community; a null, empty or other tag sends nothing.
        if (TextUtils.isEmpty(webTag)) {
            return;
        }
        switch (webTag) {
            case TAG_COMMUNITY:
                GalaBaseSdkInteractionHelper.dispatchEventToGame(event);
                break;
            default:
                break;
        }
    }

    /**
     * Set on the first initViews call of this instance.
     */
    private boolean isOpened = false;

    /**
     * The event name depends only on the tag: community names for TAG_COMMUNITY and generic web
     * view names for every other tag, including null.
     */
    private void dispatchWebViewOpenEvent() {
        if (TAG_COMMUNITY.equals(webTag)) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_web_community_open");
        } else {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_web_view_open");
        }
    }

    private void dispatchWebViewCloseEvent() {
        if (TAG_COMMUNITY.equals(webTag)) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_web_community_close");
        } else {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_web_view_close");
        }
    }

    /**
     * Finishes the screen on any broadcast it receives; the filter set in onCreate limits these to
     * gala.web.community.notify.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 配置变化时重新初始化
        initViews();
    }

}
