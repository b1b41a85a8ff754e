package com.rensaria.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.rensaria.micro.jsinterface.JsBridgeInterface;
import com.rensaria.micro.jsinterface.LoginJsInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import cn.m4399.operate.controller.OpeHostActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void startLoadsGameAndHidesSplashASecondAfterPageFinishes() {
        ShadowWebView shadow = shadowOf(webView);
        View splash = activity.findViewById(R.id.iv_splash);
        assertEquals("https://h5game.example/index.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("H5GameContainer") instanceof JsBridgeInterface);
        assertTrue(shadow.getJavascriptInterface("H5GameContainerJs") instanceof LoginJsInterface);
        assertEquals(View.VISIBLE, splash.getVisibility());

        shadow.getWebViewClient().onPageFinished(webView, activity.gameUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void pageLoginWithoutNetworkShowsErrorPageAndBackReportsCancel() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ((LoginJsInterface) shadowOf(webView).getJavascriptInterface("H5GameContainerJs")).login();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OpeHostActivity.class.getName(), started.getComponent().getClassName());

        OpeHostActivity host = Robolectric.buildActivity(OpeHostActivity.class, started).setup().get();
        assertTrue(host.getSupportFragmentManager().getFragments().get(0)
                instanceof cn.m4399.operate.controller.fragment.NetworkErrorFragment);
        host.onBackPressed();
        assertEquals("用户取消登录", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());
    }
}
