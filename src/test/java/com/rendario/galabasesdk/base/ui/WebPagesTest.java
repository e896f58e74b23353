/*
 * Drives the SDK's web screens under Robolectric inside a game app started by GameApp: web pay,
 * the WebviewActivity with its GalaJs bridge and side bar, its file chooser, sharing, and the
 * overlay WebViewController. Each test asks the SDK to launch a page. openStarted then reads the
 * intent the game activity fired, builds the WebviewActivity from it and keeps its controller in
 * web. tearDown destroys that activity unless a test already did, then finishes the app.
 * Assertions read the shadow WebView's loaded URL, history counters and evaluated JavaScript,
 * along with GameApp's record of events sent back to the game.
 */
package com.rendario.galabasesdk.base.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.functions.GalaWebPayManager;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewController;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewOptions;
import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;
import com.rendario.testsupport.GameApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Web pay, the web page activity with its JS bridge, and the overlay web view, run in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Page loaded by most tests; giveHistory pushes it and a fragment variant as two history
     * entries.
     */
    private static final String PAGE = "https://community.example.com/index.html";

    /**
     * Started fresh in each setUp and finished in each tearDown.
     */
    private GameApp app;
    /**
     * Controller of the last WebviewActivity built here or by a test; tests that use only the
     * overlay leave it null.
     */
    private ActivityController<WebviewActivity> web;

    @Before
    public void setUp() {
        // FileProvider keeps each authority's roots for the process; Robolectric gives each test new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = GameApp.start();
    }

    @After
    public void tearDown() {
        // The isDestroyed check skips an activity the test already took through destroy, so its
        // lifecycle is not driven a second time.
        if (web != null && !web.get().isDestroyed()) {
            web.pause().stop().destroy();
        }
        app.finish();
    }

    /** Builds the WebviewActivity the game activity started last. */
    private WebviewActivity openStarted() {
        // getNextStartedActivity takes the intent off the started list, so each launch must be
        // paired with one openStarted call, in order.
        Intent intent = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the page has been asked
        // to load before the caller asserts.
        web = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        return web.get();
    }

    /**
     * Looks the WebView up by its layout id, so it works on any activity whose layout holds
     * R.id.webview.
     */
    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** Two pages in the history, so the view can go back once. */
    private static void giveHistory(WebView webView) {
        // With a second entry the shadow can go back, so back presses call goBack instead of
        // closing; one goBack uses that history up.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "#2");
    }

    @Test
    public void webPayOpensThePageAndReportsOnClose() {
        // Sent as orderSign inside the pay JSON; the page must load exactly this string.
        String url = "https://pay.example.com/order?id=7";
        new GalaWebPayManager().sdkPay(app.activity(), "{\"orderSign\":\"" + url + "\"}");
        WebviewActivity activity = openStarted();
        // Pay launches carry the tag WebPay in the intent's tag extra.
        assertEquals("WebPay", activity.getIntent().getStringExtra("tag"));
        assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());
        // No pay result is reported while the page is still open.
        assertTrue(GameApp.events("gala_base_sdk_pay_success").isEmpty());

        // Only when the page is destroyed are pay success and the view-close event each reported,
        // once.
        web.pause().stop().destroy();
        assertEquals(1, GameApp.events("gala_base_sdk_pay_success").size());
        assertEquals(1, GameApp.events("on_base_call_back_web_view_close").size());

        // Malformed JSON is reported as a pay failure, and no activity is started for it.
        new GalaWebPayManager().sdkPay(app.activity(), "{orderSign");
        assertEquals(1, GameApp.events("gala_base_sdk_pay_fail").size());
        assertNull(shadowOf(app.activity()).getNextStartedActivity());
    }

    @Test
    public void jsBridgeKeepsCacheClosesReopensAndShares() throws Exception {
        // A community launch fires the community open event once.
        WebviewActivity.launch(app.activity(), PAGE, false, WebviewActivity.TAG_COMMUNITY);
        WebviewActivity activity = openStarted();
        WebView webView = webView(activity);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, GameApp.events("on_base_call_back_web_community_open").size());
        // Gets the bridge object the activity registered on the WebView as GalaJs; every page
        // command goes through jsSupport(command, argument).
        WebviewActivity.JavascriptSupport js =
                (WebviewActivity.JavascriptSupport) shadowOf(webView).getJavascriptInterface("GalaJs");

        // SETCACHESTRING takes a JSON object and stores each of its keys. GETCACHESTRING returns
        // one value, or an empty string for a key never set.
        js.jsSupport("GALAJS_SETCACHESTRING", "{\"lang\":\"pt\",\"team\":\"7\"}");
        assertEquals("pt", js.jsSupport("GALAJS_GETCACHESTRING", "lang"));
        assertEquals("7", js.jsSupport("GALAJS_GETCACHESTRING", "team"));
        assertEquals("", js.jsSupport("GALAJS_GETCACHESTRING", "missing"));
        // The page's keys stay apart from the SDK's own preferences, but set the community's orientation.
        SharedPreferenceManager.putString("token", "t1", activity);
        js.jsSupport("GALAJS_SETCACHESTRING", "{\"token\":\"t2\",\"GalaWebCommunityOrientation\":\"landscape\"}");
        assertEquals("t2", js.jsSupport("GALAJS_GETCACHESTRING", "token"));
        // The SDK's own token preference still holds t1 after the page wrote t2 under the same
        // key.
        assertEquals("t1", SharedPreferenceManager.getString("token", "", activity));

        // Share with an image the page names by url: downloaded from a loopback server first.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            // The server listens on a free port picked at bind time, which is read back with
            // getAddress to build imageUrl; the assertions below pin the chooser these share
            // values produce.
            js.jsSupport("GALAJS_SHARE", "{\"shareWayType\":\"1\",\"shareType\":\"2\",\"title\":\"Goal\","
                    + "\"content\":\"Look\",\"link\":\"https://x.example.com/g\",\"imageUrl\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/pic.png\"}");
            ShadowActivity game = shadowOf(app.activity());
            Intent chooser = null;
            // The download finishes asynchronously, so the loop alternates between running
            // main-looper tasks and 20 ms sleeps, up to 250 × 20 ms = 5 s, until a started intent
            // appears.
            for (int i = 0; i < 250 && chooser == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                chooser = game.getNextStartedActivity();
                Thread.sleep(20);
            }
            assertNotNull(chooser);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Goal", send.getStringExtra(Intent.EXTRA_SUBJECT));
            // EXTRA_TEXT is the content, a newline, then the link.
            assertEquals("Look\nhttps://x.example.com/g", send.getStringExtra(Intent.EXTRA_TEXT));
            // The downloaded file is shared as a content Uri under the authority packageName +
            // .gala.fileprovider, with read permission granted to the receiving app.
            Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals("content", image.getScheme());
            assertEquals(app.activity().getPackageName() + ".gala.fileprovider", image.getAuthority());
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        } finally {
            // stop(0) closes the server at once, even when an assertion above has failed.
            server.stop(0);
        }

        // REOPENWEB finishes this activity and starts a new one with the same url and tag.
        js.jsSupport("GALAJS_REOPENWEB", "");
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(PAGE, again.getStringExtra("url"));
        assertEquals(WebviewActivity.TAG_COMMUNITY, again.getStringExtra("tag"));

        web.pause().stop().destroy();
        assertEquals(1, GameApp.events("on_base_call_back_web_community_close").size());
        // The reopened page applies the orientation the page stored earlier, so landscape becomes
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        web = Robolectric.buildActivity(WebviewActivity.class, again).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.get().getRequestedOrientation());
    }

    @Test
    public void closeFromThePageAndSideBarShowsOnlyTheButtonsAskedFor() {
        // With these launch flags the side bar shows only close and back, while refresh and browse
        // stay hidden.
        WebviewActivity.launch(app.activity(), PAGE, false, false, "notice", true, false, true, false);
        WebviewActivity activity = openStarted();
        // Launches tagged notice fire the general web-view open event instead of the community
        // one.
        assertEquals(1, GameApp.events("on_base_call_back_web_view_open").size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLl).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeIv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.refreshIv).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backIv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.browseIv).getVisibility());
        // Pressing the close button finishes the activity.
        activity.findViewById(R.id.closeIv).performClick();
        assertTrue(activity.isFinishing());
        web.pause().stop().destroy();

        // The short overload shows no side bar, so the page has to close itself through
        // GALAJS_CLOSEWEB.
        WebviewActivity.launch(app.activity(), PAGE, false, "notice");
        activity = openStarted();
        assertEquals(View.GONE, activity.findViewById(R.id.buttonLl).getVisibility());
        ((WebviewActivity.JavascriptSupport) shadowOf(webView(activity)).getJavascriptInterface("GalaJs"))
                .jsSupport("GALAJS_CLOSEWEB", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserResultGoesBackToThePage() {
        WebviewActivity.launch(app.activity(), PAGE, false, "notice");
        WebviewActivity activity = openStarted();
        WebView webView = webView(activity);
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        // Minimal params for one image file; the intents asserted below are the ones the SDK
        // builds.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };

        // A chooser that brings nothing: the page hears false, the next chooser intent is tried.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        // The first chooser type starts ACTION_GET_CONTENT with the page's accept type.
        ShadowActivity.IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, first.intent.getAction());
        assertEquals("image/*", first.intent.getType());
        // A cancel evaluates CHOOSE_FILE_RESULT with false in the page and hands null to the
        // callback, which ends this request.
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("(\"CHOOSE_FILE_RESULT\", \"false\")"));
        assertNull(received.get(0));

        // After a cancel with nothing chosen, the next request moves on to ACTION_OPEN_DOCUMENT.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        ShadowActivity.IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, second.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        // An OK result with data makes the page hear true, and the callback gets an array holding
        // just the picked Uri.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("(\"CHOOSE_FILE_RESULT\", \"true\")"));
        assertArrayEquals(new Uri[]{picked}, received.get(1));

        // Once a chooser brought a file, a cancel no longer moves away from it.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        // Still ACTION_OPEN_DOCUMENT after that cancel.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The page sets the type the next chooser uses: 1 is the first, as is a type that isn't a number.
        WebviewActivity.JavascriptSupport js =
                (WebviewActivity.JavascriptSupport) shadowOf(webView).getJavascriptInterface("GalaJs");
        js.jsSupport("GALAJS_SET_FILE_CHOOSE_TYPE", "x");
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Type 2 selects ACTION_OPEN_DOCUMENT.
        js.jsSupport("GALAJS_SET_FILE_CHOOSE_TYPE", "2");
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void shareSendsAnImageTheGameSavedInItsExternalFilesFolder() throws Exception {
        // The file goes in the app's external files folder, which the provider exposes under the
        // root gala_external_files.
        File image = new File(app.activity().getExternalFilesDir(null), "shot.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // A share sent from the game with a local file path as imageUrl instead of a URL.
        GameApp.call("gala_base_sdk_share", "{\"title\":\"Goal\",\"imageUrl\":\"" + image.getPath() + "\"}");
        Intent send = shadowOf(app.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The path is mapped to the provider root gala_external_files, followed by the file's
        // name.
        assertEquals(Uri.parse("content://" + app.activity().getPackageName() + ".gala.fileprovider/gala_external_files/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void sideBarPressesShareOneSecondWindow() throws Exception {
        WebviewActivity.launch(app.activity(), PAGE, false, false, "notice", false, true, true, false);
        WebviewActivity activity = openStarted();
        WebView webView = webView(activity);
        View refresh = activity.findViewById(R.id.refreshIv);
        View back = activity.findViewById(R.id.backIv);
        giveHistory(webView);

        // Within one second of an earlier side-bar press, later presses are dropped whichever
        // button is hit: only the first refresh counts, and the back press is ignored.
        refresh.performClick();
        refresh.performClick();
        back.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        // 1050 ms is past the one-second window, so the next press goes through.
        Thread.sleep(1050);
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void overlayIsSizedByItsOptionsGoesBackHidesAndCloses() {
        Activity activity = app.activity();
        // Size and offset are fractions of the app's width and height, and LeftBottom turns the
        // offsets into left and bottom margins. A 1000 × 2000 app, for example, gives a 500 × 500
        // container with a left margin of 100 and a bottom margin of 400.
        WebViewOptions options = new WebViewOptions.Builder(PAGE, "LeftBottom")
                .setSize(0.5, 0.25).setOffset(0.1, 0.2).setButtons(true, false, false, true)
                .setAllowCloseWhenBack(true).build();
        WebViewController controller = new WebViewController(activity, options);
        List<String> calls = new ArrayList<>();
        controller.setWebViewEventListener(new WebViewController.DefaultWebViewEventListener() {
            @Override
            public void onOpened() { calls.add("opened"); }

            @Override
            public void onClosed() { calls.add("closed"); }
        });
        controller.open();
        GameApp.idle(100);

        WebView webView = controller.getWebView();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The WebView sits inside a container that is added to the activity's content frame.
        ViewGroup container = (ViewGroup) webView.getParent();
        assertEquals(activity.findViewById(android.R.id.content), container.getParent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        int appWidth = ScreenAdapterManager.getInstance().getAppWidth();
        int appHeight = ScreenAdapterManager.getInstance().getAppHeight();
        // Each expected size is the fraction times the app size, truncated by the int cast.
        assertEquals((int) (appWidth * 0.5), lp.width);
        assertEquals((int) (appHeight * 0.25), lp.height);
        assertEquals((int) (appWidth * 0.1), lp.leftMargin);
        assertEquals((int) (appHeight * 0.2), lp.bottomMargin);
        assertEquals(android.view.Gravity.LEFT | android.view.Gravity.BOTTOM, lp.gravity);
        // The four setButtons flags map in order to close, refresh, back and browse.
        assertEquals(View.VISIBLE, container.findViewById(R.id.closeIv).getVisibility());
        assertEquals(View.GONE, container.findViewById(R.id.refreshIv).getVisibility());
        assertEquals(View.GONE, container.findViewById(R.id.backIv).getVisibility());
        assertEquals(View.VISIBLE, container.findViewById(R.id.browseIv).getVisibility());
        assertEquals(List.of("opened"), calls);

        // setVisibility switches the container between GONE and VISIBLE without closing it or
        // firing onClosed.
        controller.setVisibility(false);
        assertEquals(View.GONE, container.getVisibility());
        controller.setVisibility(true);
        assertEquals(View.VISIBLE, container.getVisibility());

        // Back: first the video view, then the page history, then the overlay itself.
        giveHistory(webView);
        View video = new View(activity);
        boolean[] hidden = {false};
        // The custom view is added to the container; the callback flags when the controller
        // dismisses it.
        controller.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(container, video.getParent());
        // The first back press removes the video view and calls its hide callback, leaving the
        // page history untouched.
        assertTrue(controller.onBackPressed());
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        // The second back press steps back once through the page history.
        assertTrue(controller.onBackPressed());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With no history left and allowCloseWhenBack set, back closes the overlay: the container
        // is detached, the WebView is destroyed and dropped, and onClosed fires after onOpened.
        assertTrue(controller.onBackPressed());
        assertNull(container.getParent());
        assertNull(controller.getWebView());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(List.of("opened", "closed"), calls);
    }

    @Test
    public void overlayDefaultsFillTheScreenAndLeaveBackToTheCaller() {
        // An empty position and no size make the container fill its parent with the side bar
        // hidden.
        WebViewController controller = new WebViewController(app.activity(), new WebViewOptions.Builder(PAGE, "").build());
        controller.open();
        GameApp.idle(100);
        ViewGroup container = (ViewGroup) controller.getWebView().getParent();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, lp.height);
        assertEquals(View.GONE, container.findViewById(R.id.buttonLl).getVisibility());
        // Without allowCloseWhenBack and with no history, back returns false and leaves the
        // overlay open for the caller to handle.
        assertFalse(controller.onBackPressed());
        assertNotNull(container.getParent());
        // close() detaches the container without needing a back press.
        controller.close();
        assertNull(container.getParent());
    }
}
