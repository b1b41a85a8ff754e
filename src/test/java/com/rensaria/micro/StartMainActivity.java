/*
 * Starts MainActivity under Robolectric and prints, without asserting, what its start leaves
 * behind: the WebView's page, user agent and two JavaScript interfaces, the splash visibility, and
 * whether the SDK session holds its login config.
 */
package com.rensaria.micro;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import cn.m4399.operate.session.SdkContext;

/** The README's start command: MainActivity in Robolectric, and what its screen then holds. */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume, so whatever onCreate hands
        // the WebView is already recorded by its shadow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("MainActivity started");
        System.out.println("  page loaded:  " + shadow.getLastLoadedUrl());
        System.out.println("  splash:       " + (activity.findViewById(R.id.iv_splash).getVisibility() == View.VISIBLE ? "showing" : "hidden"));
        for (String name : new String[] {"H5GameContainer", "H5GameContainerJs"}) {
            // A name that was never registered gives null here, so getClass throws and the test
            // fails.
            System.out.println("  JS interface: " + name + " -> " + shadow.getJavascriptInterface(name).getClass().getName());
        }
        System.out.println("  user agent:   " + webView.getSettings().getUserAgentString());
        // Idles the main looper until the config request has called back, and gives up with an
        // AssertionError after 200 rounds of 50 ms.
        TestSupport.awaitConfig();
        System.out.println("  login config: " + (SdkContext.getInstance().getSession().isResultReady() ? "loaded" : "not loaded"));
    }
}
