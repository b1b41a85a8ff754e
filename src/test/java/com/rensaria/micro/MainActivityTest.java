/*
 * Robolectric tests for the game container activity, checked only through its views, its WebView
 * shadow and the two script bridges. They cover loading the game URL, splash timing after the page
 * finishes and under page commands, SDK login through the page with cookies and reload, offline
 * login, back-key handling, download filtering with the storage permission, external schemes and
 * lifecycle forwarding. Singletons are reset and the SDK config is awaited before each test.
 */
package com.rensaria.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensaria.micro.jsinterface.JsBridgeInterface;
import com.rensaria.micro.jsinterface.LoginJsInterface;
import com.rensaria.micro.service.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.m4399.common.model.SDKResult;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.controller.fragment.NetworkErrorFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GAME_URL = "https://h5game.example/index.html";
    /**
     * Kept so lifecycle tests can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadow = shadowOf(webView);
        // The container's login bridge initializes the SDK on creation, so that config request is
        // waited for before any test runs.
        TestSupport.awaitConfig();
    }

    /**
     * Advances the main-looper clock, running posts that fall due within the given time;
     * idleFor(0) runs only what is already queued.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private LoginJsInterface loginInterface() {
        // Bridges are looked up by the names the activity registers on the WebView.
        return (LoginJsInterface) shadow.getJavascriptInterface("H5GameContainerJs");
    }

    @Test
    public void startLoadsGameAndHidesSplashASecondAfterPageFinishes() {
        View splash = activity.findViewById(R.id.iv_splash);
        assertEquals(GAME_URL, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("H5GameContainer") instanceof JsBridgeInterface);
        assertTrue(shadow.getJavascriptInterface("H5GameContainerJs") instanceof LoginJsInterface);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // The splash hides one second after the game page finishes: still visible at 900 ms and
        // gone by 1000 ms.
        shadow.getWebViewClient().onPageFinished(webView, activity.gameUrl);
        idleFor(900);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idleFor(100);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void pageCommandsShowAndHideSplashAndReloadGame() {
        View splash = activity.findViewById(R.id.iv_splash);
        JsBridgeInterface bridge = (JsBridgeInterface) shadow.getJavascriptInterface("H5GameContainer");
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, GAME_URL, null);
        // Command 1 arrives between page start and page finish; idleFor(0) runs the callback the
        // bridge posted.
        bridge.onWebAction(1, "{\"progress\":10}");
        idleFor(0);
        client.onPageFinished(webView, GAME_URL);
        idleFor(2000);
        // Still visible 2000 ms after the page finished, so once the page asked for the splash the
        // one-second hide does not apply.
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Command 2 with null data hides the splash at once.
        bridge.onWebAction(2, null);
        idleFor(0);
        assertEquals(View.GONE, splash.getVisibility());

        // Another page is loaded first so the reload back to the game URL can be seen.
        webView.loadUrl("https://h5game.example/shop.html");
        // Command 3 reloads the game and clears history even though its data is not JSON.
        bridge.onWebAction(3, "not json");
        idleFor(0);
        assertTrue(shadow.wasClearHistoryCalled());
        assertEquals(GAME_URL, shadow.getLastLoadedUrl());
    }

    @Test
    public void pageLoginSetsUserCookiesAndReloadsGame() throws Exception {
        // Another page is loaded first so the reload after login can be seen.
        webView.loadUrl("https://h5game.example/shop.html");
        loginInterface().login();
        OpeHostActivity host = TestSupport.startHost();
        WebView page = host.findViewById(R.id.webview_base_page);
        String redirect = TestSupport.submitForm(shadowOf(page).getLastLoadedUrl(), "dave", "pw");
        // Completing the SDK's redirect fires the bridge's listener: user stored, cookies written,
        // game reloaded.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);

        SDKResult user = LoginManager.getInstance().getUserInfo();
        assertEquals("dave", user.getExtNick());
        String cookies = CookieManager.getInstance().getCookie(GAME_URL);
        assertTrue(cookies, cookies.contains("uid=" + user.getUID()));
        assertTrue(cookies, cookies.contains("nickname=dave"));
        assertTrue(cookies, cookies.contains("token=" + user.getRefreshToken()));
        assertEquals(GAME_URL, shadow.getLastLoadedUrl());

        // After every cookie is removed, a new activity writes them again from the stored user.
        CookieManager.getInstance().removeAllCookies(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(CookieManager.getInstance().getCookie(GAME_URL).contains("uid=" + user.getUID()));

        loginInterface().login();
        host = TestSupport.startHost();
        page = host.findViewById(R.id.webview_base_page);
        // A second login whose redirect lacks a uid fails; the toast shows the SDK message and the
        // first user stays stored.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://h5game.example/oauth/callback?refresh_token=x", null);
        assertEquals("获取结果失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(user, LoginManager.getInstance().getUserInfo());
    }

    @Test
    public void pageLoginWithoutNetworkShowsErrorPageAndBackReportsCancel() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login opens the error page as the host's only fragment.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        loginInterface().login();
        OpeHostActivity host = TestSupport.startHost();
        assertTrue(host.getSupportFragmentManager().getFragments().get(0) instanceof NetworkErrorFragment);
        // Back reports the cancel result, which the bridge's listener shows as a toast; nothing is
        // stored.
        host.onBackPressed();
        assertEquals("用户取消登录", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());
        assertEquals(null, LoginManager.getInstance().getUserInfo());
    }

    @Test
    public void backGoesToGameFromOtherPageAndSecondPressExits() {
        // From another page with history, the first back returns to the game URL rather than
        // stepping back through history.
        webView.loadUrl("https://h5game.example/rank.html");
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(GAME_URL, shadow.getLastLoadedUrl());

        // On the game page, the first press only shows a toast and the second exits.
        activity.onBackPressed();
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeFirstPageAsksToPressAgain() throws Exception {
        // a real WebView has no original URL until its first page commits
        Field originalUrl = ShadowWebView.class.getDeclaredField("originalUrl");
        // The private field is cleared by reflection so the activity sees no original URL, and
        // back still asks for a second press.
        originalUrl.setAccessible(true);
        originalUrl.set(shadow, null);
        activity.onBackPressed();
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsOnlyGameLinksAndAsksForStorage() {
        DownloadListener downloads = shadow.getDownloadListener();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // This link is refused with a toast, and no download request is made.
        downloads.onDownloadStart("https://cdn.example/song.mp3", "", "", "audio/mpeg", 10);
        assertEquals("非法下载", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(manager).getRequestCount());

        String apk = "https://cdn.example/4399/box.apk";
        // An accepted link without the storage permission asks for it with request code 1001.
        downloads.onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 10);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When the permission is denied, a toast explains it and the link is handed to the system
        // through an ACTION_VIEW intent instead.
        activity.onRequestPermissionsResult(1001, storage, denied);
        assertEquals("未开启存储卡权限，无法进行下载", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(apk, opened.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // When it is granted, the pending download starts, giving the first request.
        activity.onRequestPermissionsResult(1001, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("正在通知栏下载...", ShadowToast.getTextOfLatestToast());
        // The file name comes from the Content-Disposition header, not the URL path, as the second
        // request's destination shows.
        downloads.onDownloadStart("https://cdn.example/4399/get?id=7", "", "attachment; filename=\"game4399.apk\"",
                "application/vnd.android.package-archive", 10);
        assertEquals("开始下载,请到通知栏查看...", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(manager).getRequestCount());
        String file = shadowOf(shadowOf(manager).getRequest(1)).getDestination().getLastPathSegment();
        assertEquals("game4399.apk", file);
    }

    @Test
    public void otherSchemesGoToSystemAndLifecycleReachesWebView() {
        WebViewClient client = shadow.getWebViewClient();
        // Network URLs stay in the WebView, while another scheme is consumed and opened through an
        // intent carrying the same URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://h5game.example/next.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mqqwpa://im/chat?uin=1"));
        assertEquals("mqqwpa://im/chat?uin=1", shadowOf(activity).getNextStartedActivity().getDataString());

        // Pausing and resuming the activity reaches the WebView's onPause and onResume.
        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        controller.resume();
        assertTrue(shadow.wasOnResumeCalled());
    }
}
