/*
 * Robolectric tests that drive the login SDK from a plain game activity. They cover the builder's
 * fallbacks, fetching the remote login config when one or both hosts fail, and web login, web
 * register, game-box login and network-error flows inside the SDK's host activity. Every result
 * the SDK reports is appended to results in arrival order, so assertions index it by call across
 * the whole test. Each test starts from reset singletons and a fresh activity, and tearDown lets
 * all hosts answer again so later tests reach the servers.
 */
package cn.m4399.operate;

import static com.rensaria.micro.TestSupport.awaitConfig;
import static com.rensaria.micro.TestSupport.failHosts;
import static com.rensaria.micro.TestSupport.startHost;
import static com.rensaria.micro.TestSupport.submitForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rensaria.micro.R;
import com.rensaria.micro.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.common.model.SDKResult;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.controller.fragment.GboxOauthFragment;
import cn.m4399.operate.controller.fragment.NetworkErrorFragment;
import cn.m4399.operate.controller.fragment.RequestConfigFragment;
import cn.m4399.operate.controller.fragment.WebOauthFragment;
import cn.m4399.operate.controller.fragment.WebRegisterFragment;
import cn.m4399.operate.session.LoginConfig;
import cn.m4399.operate.session.SdkContext;

@RunWith(RobolectricTestRunner.class)
public class OperateCenterTest {
    private static final String REDIRECT = "https://h5game.example/oauth/callback";
    /**
     * Indexes count callbacks across the whole test: a second flow in the same test reads index 1,
     * not 0.
     */
    private final List<SDKResult> results = new ArrayList<SDKResult>();
    private final OperateCenter.ValidateListener listener = new OperateCenter.ValidateListener() {
        @Override
        public void onValidateFinished(SDKResult session) {
            results.add(session);
        }
    };
    private Activity game;
    private NetworkInfo online;
    /**
     * Passed to the builder by reference at init; tests put entries first and expect them to
     * appear in the page URL.
     */
    private Map<String, String> extra = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a single test in the same JVM, so they are cleared before the
        // activity is built.
        TestSupport.resetSingletons();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // An empty host list means no host fails, so the next test starts with every server
        // reachable.
        failHosts("");
    }

    private LoginConfig init() throws Exception {
        OperateConfig config = new OperateConfig.Builder().setClientID("client-7").setRedirectUrl(REDIRECT)
                .setExtra(extra).build();
        OperateCenter.getInstance().init(game, config, listener);
        // Waits for the config request started by init, so the returned session shows its outcome.
        awaitConfig();
        return SdkContext.getInstance().getSession();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the first call saves the real network info, so later calls can switch between that
        // saved network and none at all.
        if (online == null) {
            online = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(connected ? online : null);
    }

    private static Fragment shown(OpeHostActivity host) {
        // Idling the main looper commits pending fragment transactions before the visible fragment
        // is searched; null comes back when none is visible.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private static WebView webView(OpeHostActivity host) {
        return (WebView) host.findViewById(R.id.webview_base_page);
    }

    private static WebViewClient client(OpeHostActivity host) {
        return shadowOf(webView(host)).getWebViewClient();
    }

    @Test
    public void builderFallsBackToClientIdAndIgnoresUnknownOrientation() {
        OperateConfig config = new OperateConfig.Builder().setClientID("abc").setFullScreen(false)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).setOrientation(99).build();
        // No game ID was set, so the game ID falls back to the client ID.
        assertEquals("abc", config.getGameID());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, config.getOrientation());
        assertFalse(config.isFullScreen());
    }

    @Test
    public void initTakesConfigFromAlternateHostThenMainHost() throws Exception {
        LoginConfig session = init();
        assertTrue(session.isResultReady());
        assertEquals("https://login.example", session.getBaseUrl());

        // Singletons are reset again so init fetches a fresh config instead of reusing the one
        // already held.
        TestSupport.resetSingletons();
        // With one host failing, the session is still ready, and its login URL template comes from
        // the remaining source, with placeholders left unfilled.
        failHosts("login-alt.example");
        session = init();
        assertTrue(session.isResultReady());
        assertEquals("https://extlogin.example:8443/oauth2/authorize.do?client_id=%s&redirect_uri=%s"
                + "&response_type=%s&auth_action=%s&show_topbar=false", session.getLoginUrl());

        TestSupport.resetSingletons();
        // With both hosts failing, no result is ready and web login is turned off.
        failHosts("login-alt.example,login.example");
        session = init();
        assertFalse(session.isResultReady());
        assertFalse(session.isWebLoginEnabled());
    }

    @Test
    public void webLoginSendsHistoryAndExtrasAndReportsTheUser() throws Exception {
        extra.put("game_key", "g1");
        // An extra with an empty value is left out: the expected URL shows game_key but not this
        // key.
        extra.put("empty", "");
        init();
        OperateCenter.getInstance().recordAccountName("alice");
        OperateCenter.getInstance().recordAccountName("bob");
        // Recording a name again moves it to the end: the list goes first, second, then second,
        // first, giving the history bob|alice| with a trailing bar, encoded as %7C.
        OperateCenter.getInstance().recordAccountName("alice");
        OperateCenter.getInstance().login(game, listener);
        OpeHostActivity host = startHost();
        assertTrue(shown(host) instanceof WebOauthFragment);
        String page = shadowOf(webView(host)).getLastLoadedUrl();
        // The template's placeholders are filled with client ID, redirect URL, TOKEN and LOGIN,
        // followed by the name history and then the extras.
        assertEquals("https://login.example/oauth2/authorize.do?client_id=client-7&redirect_uri=" + REDIRECT
                + "&response_type=TOKEN&auth_action=LOGIN&show_topbar=false"
                + "&username_history=bob%7Calice%7C&game_key=g1", page);

        String redirect = submitForm(page, "alice", "secret");
        // Handing the redirect to the client's shouldOverrideUrlLoading completes the login: the
        // URL is consumed, one result with code 0 arrives carrying the submitted name, and the
        // host finishes.
        assertTrue(client(host).shouldOverrideUrlLoading(webView(host), redirect));
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getResultCode());
        assertEquals("alice", results.get(0).getExtNick());
        String uid = results.get(0).getUID();
        // Only checks that a refresh token exists; its value is not fixed.
        assertFalse(results.get(0).getRefreshToken().isEmpty());
        assertTrue(host.isFinishing());
        // the stand-in gives one user the same uid each time
        assertTrue(submitForm(page, "alice", "again").contains("uid=" + uid + "&"));
    }

    @Test
    public void webLoginRedirectWithoutUidGives257() throws Exception {
        init();
        OperateCenter.getInstance().login(game, listener);
        OpeHostActivity host = startHost();
        // A redirect seen in onPageStarted with a refresh token but no uid reports 257 and the
        // retry text.
        client(host).onPageStarted(webView(host), REDIRECT + "?refresh_token=abc", null);
        assertEquals(257, results.get(0).getResultCode());
        assertEquals("获取结果失败，请重试", results.get(0).getResultMsg());
    }

    @Test
    public void loginBeforeConfigFetchesItThenOpensLoginPage() throws Exception {
        // With both hosts failing, init leaves the SDK without a config, so login shows the
        // config-request page first.
        failHosts("login-alt.example,login.example");
        init();
        OperateCenter.getInstance().login(game, listener);
        OpeHostActivity host = startHost();
        assertTrue(shown(host) instanceof RequestConfigFragment);
        // The page's own fetch fails too, so the host finishes and a toast reports that the config
        // could not be loaded.
        awaitConfig();
        assertTrue(host.isFinishing());
        assertEquals("获取登录配置失败，请稍后再试", ShadowToast.getTextOfLatestToast());

        // Once the hosts answer, the same page fetches the config and then swaps to the web login
        // page on the first host.
        failHosts("");
        OperateCenter.getInstance().login(game, listener);
        host = startHost();
        awaitConfig();
        assertTrue(shown(host) instanceof WebOauthFragment);
        assertTrue(shadowOf(webView(host)).getLastLoadedUrl().startsWith("https://login.example/oauth2/authorize.do?"));
    }

    @Test
    public void webRegisterReportsTheCodeAndAnEmptyCodeGives258() throws Exception {
        // The css_control extra is expected to appear in the URL as css=dark.
        extra.put("css_control", "dark");
        init();
        OperateCenter.getInstance().register(game, listener);
        OpeHostActivity host = startHost();
        assertTrue(shown(host) instanceof WebRegisterFragment);
        String page = shadowOf(webView(host)).getLastLoadedUrl();
        assertTrue(page, page.contains("&response_type=TOKEN&auth_action=REGISTER&show_topbar=false&css=dark"));
        // The register host leaves the screen orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());
        String redirect = submitForm(page, "carol", "pw");
        client(host).shouldOverrideUrlLoading(webView(host), redirect);
        assertEquals(1, results.get(0).getResultCode());
        // Register reports code 1, and the auth code is everything after code= in the redirect.
        assertEquals(redirect.substring(redirect.indexOf("code=") + 5), results.get(0).getAuthCode());
        assertTrue(host.isFinishing());

        OperateCenter.getInstance().register(game, listener);
        host = startHost();
        // A redirect with an empty code gives 258, read at index 1 because the first register
        // already added index 0.
        client(host).shouldOverrideUrlLoading(webView(host), REDIRECT + "?code=");
        assertEquals(258, results.get(1).getResultCode());
    }

    @Test
    public void gameBoxLoginStartsTheAppAndReadsItsAnswer() throws Exception {
        // Registering an activity for the OAUTH action with the default category makes the game
        // box look installed, so login goes through it instead of the web page.
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.OauthActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(box);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.OAUTH");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(box, filter);
        init();

        // Round results: OK with data gives code 2 and the uid; cancel gives 259, "not completed";
        // OK with null data gives 259, "no result"; any other code, here RESULT_FIRST_USER, also
        // counts as not completed.
        int[] answers = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_FIRST_USER};
        for (int i = 0; i < answers.length; i++) {
            OperateCenter.getInstance().login(game, listener);
            OpeHostActivity host = startHost();
            assertTrue(shown(host) instanceof GboxOauthFragment);
            Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
            // No game ID was set, so the client ID is sent under both keys.
            assertEquals("client-7", asked.getStringExtra("client_id"));
            assertEquals("client-7", asked.getStringExtra("game_id"));
            // Round 2 answers OK but with no data at all.
            Intent answer = i == 2 ? null : new Intent().putExtra("uid", "42").putExtra("refresh_token", "t");
            shadowOf(host).receiveResult(asked, answers[i], answer);
        }
        assertEquals(2, results.get(0).getResultCode());
        assertEquals("42", results.get(0).getUID());
        assertEquals(259, results.get(1).getResultCode());
        assertEquals("游戏盒授权未完成", results.get(1).getResultMsg());
        assertEquals(259, results.get(2).getResultCode());
        assertEquals("游戏盒未返回登录结果", results.get(2).getResultMsg());
        assertEquals(259, results.get(3).getResultCode());
        assertEquals("游戏盒授权未完成", results.get(3).getResultMsg());
    }

    @Test
    public void hostWithoutSchemaClosesOnBackAndRegisterPageBuildsUrlWithoutServerOne() throws Exception {
        failHosts("login-alt.example,login.example");
        init();
        // A host started without a schema simply finishes on back.
        OpeHostActivity host = Robolectric.buildActivity(OpeHostActivity.class).setup().get();
        host.onBackPressed();
        assertTrue(host.isFinishing());

        host = Robolectric.buildActivity(OpeHostActivity.class).setup().get();
        // Even without a server config, the register page builds its URL from the default
        // template, the same one seen when only the first host fails.
        host.showFragment(new WebRegisterFragment(), 0);
        assertTrue(shown(host) instanceof WebRegisterFragment);
        assertTrue(shadowOf(webView(host)).getLastLoadedUrl().startsWith(
                "https://extlogin.example:8443/oauth2/authorize.do?client_id=client-7&"));
    }

    @Test
    public void networkErrorPageRetriesOpensSettingsAndCancelsRegister() throws Exception {
        init();
        // Offline before register, so the host opens the network error page instead of the
        // register page.
        setNetwork(false);
        OperateCenter.getInstance().register(game, listener);
        OpeHostActivity host = startHost();
        assertTrue(shown(host) instanceof NetworkErrorFragment);
        // While offline, the settings button opens system settings, and tapping the error area
        // only shows a toast instead of retrying.
        host.findViewById(R.id.check_network_btn).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
        host.findViewById(R.id.webview_network_error).performClick();
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
        // Closing from the error page reports 260 with the register-cancel text.
        host.findViewById(R.id.navigation_btn).performClick();
        assertEquals(260, results.get(0).getResultCode());
        assertEquals("用户取消注册", results.get(0).getResultMsg());

        OperateCenter.getInstance().register(game, listener);
        host = startHost();
        // Back online, tapping the error area now retries.
        setNetwork(true);
        host.findViewById(R.id.webview_network_error).performClick();
        // back to the config page, which fetches the config and then opens the register page
        awaitConfig();
        assertTrue(shown(host) instanceof WebRegisterFragment);
    }

    @Test
    public void failedWebPageShowsErrorTypeAndRetryReturnsToIt() throws Exception {
        init();
        OperateCenter.getInstance().login(game, listener);
        OpeHostActivity host = startHost();
        WebView page = webView(host);
        // A timeout while online maps to error type 2: the timeout text is shown and the settings
        // button is hidden.
        client(host).onReceivedError(page, WebViewClient.ERROR_TIMEOUT, "timeout", "https://login.example/");
        assertTrue(shown(host) instanceof NetworkErrorFragment);
        assertEquals("网络连接超时，点击重试", ((TextView) host.findViewById(R.id.check_network_info)).getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.check_network_btn).getVisibility());

        // Retry returns to the same web login page.
        host.findViewById(R.id.webview_network_error).performClick();
        assertTrue(shown(host) instanceof WebOauthFragment);
        // A connect error while online falls through to type 3, the server or proxy message.
        client(host).onReceivedError(webView(host), WebViewClient.ERROR_CONNECT, "refused", "https://login.example/");
        assertTrue(shown(host) instanceof NetworkErrorFragment);
        assertEquals("服务器或代理异常，请稍后再试", ((TextView) host.findViewById(R.id.check_network_info)).getText().toString());
        // Back on the error page cancels the whole login with 260 and the login-cancel text.
        host.onBackPressed();
        assertEquals(260, results.get(0).getResultCode());
        assertEquals("用户取消登录", results.get(0).getResultMsg());
    }

    @Test
    public void webPageBackButtonGoesBackAndCloseButtonCancels() throws Exception {
        init();
        OperateCenter.getInstance().login(game, listener);
        OpeHostActivity host = startHost();
        View back = host.findViewById(R.id.webview_back_btn);
        // canGoBack must be true before onPageFinished, because the back button's visibility is
        // updated only there.
        shadowOf(webView(host)).setCanGoBack(true);
        client(host).onPageFinished(webView(host), "https://login.example/next");
        assertEquals(View.VISIBLE, back.getVisibility());
        // One click calls goBack once, and the button is hidden again afterwards.
        back.performClick();
        assertEquals(1, shadowOf(webView(host)).getGoBackInvocations());
        assertEquals(View.GONE, back.getVisibility());

        // The close button reports the login-cancel result and finishes the host.
        host.findViewById(R.id.navigation_btn).performClick();
        assertEquals("用户取消登录", results.get(0).getResultMsg());
        assertTrue(host.isFinishing());
    }
}
