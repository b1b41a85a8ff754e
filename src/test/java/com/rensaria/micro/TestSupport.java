package com.rensaria.micro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.rensaria.micro.service.LoginManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.m4399.common.utils.HttpRequest;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.session.SdkContext;

/** Shared steps of the tests: fresh singletons, the sign-in stand-in, and the SDK's host activity. */
public class TestSupport {
    /** Robolectric keeps static fields between tests: each test starts with a fresh SDK and no user. */
    public static void resetSingletons() throws Exception {
        // Each class needs a static field named exactly "instance"; renaming it makes this throw
        // NoSuchFieldException.
        for (Class<?> type : new Class<?>[] {OperateCenter.class, SdkContext.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        LoginManager.getInstance().setUserInfo(null);
        failHosts("");
    }

    /** Makes the stand-in's config answer 503 on these hosts (comma-separated; "" for none). */
    public static void failHosts(String hosts) throws Exception {
        // hosts is not URL-encoded, so it may hold only query-safe characters such as names and
        // commas.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://login.example/stub/fail?hosts=" + hosts).openConnection();
        // Only reading the response sends the request; openConnection alone does not connect.
        conn.getResponseCode();
        conn.disconnect();
    }

    /** Fills the stand-in's form as the web page's user would; returns where it redirects. */
    public static String submitForm(String pageUrl, String username, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Keeps the 302, so its Location can be returned instead of being followed to
        // redirect_uri.
        conn.setInstanceFollowRedirects(false);
        // Turns the request into a POST.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // Values are not URL-encoded, so '&', '=', '+' or spaces in them reach the form
            // altered.
            out.write(("username=" + username + "&password=" + password).getBytes("UTF-8"));
        }
        // Null when there is no redirect, for instance when the form comes back for an empty
        // field.
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        return location;
    }

    /** Runs the main looper until the login config's latest request has called back. */
    public static void awaitConfig() throws Exception {
        Field listener = HttpRequest.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // 200 rounds with a 50 ms pause give about 10 seconds before the AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            HttpRequest request = SdkContext.getInstance().getSession().getRequester();
            // Done once the session holds no request or that request's private listener field is
            // null.
            if (request == null || listener.get(request) == null) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer from the sign-in stand-in");
    }

    /** Starts the activity that the SDK asked for, as the system would. */
    public static OpeHostActivity startHost() {
        // Runs queued main-looper work first, so the SDK's start request has been recorded;
        // getNextStartedActivity consumes that intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OpeHostActivity host = Robolectric.buildActivity(OpeHostActivity.class, intent).setup().get();
        // Runs what the host activity posted while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }
}
