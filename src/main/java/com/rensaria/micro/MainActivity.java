/*
 * Full-screen activity that runs an H5 game in a WebView loaded from the game_url string resource.
 * onCreate sets the layout, then initViews and setUpWebView configure settings, cookies, two
 * JavaScript interfaces, page and download handling before the first load. A splash image covers
 * the page; by default it is hidden one second after a page finishes, unless the page takes over
 * through onWebActionResult. Downloads pass a URL filter and a storage-permission check before
 * going to the system DownloadManager, with the pending request kept in fields across the
 * permission prompt. Back presses return to the game URL or need a second press within two seconds
 * to exit.
 */
package com.rensaria.micro;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.rensaria.micro.helper.AndroidBug5497Workaround;
import com.rensaria.micro.helper.LogUtil;
import com.rensaria.micro.helper.WeakHandler;
import com.rensaria.micro.helper.WebViewUtil;
import com.rensaria.micro.jsinterface.JsBridgeInterface;
import com.rensaria.micro.jsinterface.LoginJsInterface;
import com.rensaria.micro.jsinterface.WebGameCallback;
import com.rensaria.micro.service.CookieUtils;
import com.rensaria.micro.service.LoginManager;
import com.rensaria.micro.widget.H5WebChromeClient;
import com.rensaria.micro.widget.H5WebClient;

import java.util.Map;

/**
 * WebGameCallback supplies onWebActionResult, through which numeric page actions show or hide the
 * splash or reload the game.
 */
public class MainActivity extends Activity implements WebGameCallback {
    private static final String TAG = "h5game";

    /**
     * Home page of the container: loaded first, reloaded by action 3 and used by onBackPressed to
     * decide whether to navigate or exit.
     */
    public String gameUrl;
    private WebView webView;
    private ImageView splashImageView;

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long mPressedTime = 0;
    /**
     * Runs the delayed splash hide; its callbacks are cleared in onDestroy.
     */
    private WeakHandler weakHandler = new WeakHandler();

    /**
     * Matched in onRequestPermissionsResult to resume a pending download.
     */
    private static int REQ_PERMISSION_CODE = 1001;

    private static final String[] PERMISSIONS = {  //请求权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //    防止重复安排隐藏闪屏
    private boolean finishFlag = true;

    /**
     * 是否用原生控制  闪屏页显示和隐藏
     */
    private boolean isControlByNative = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, hence this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        gameUrl = getResources().getString(R.string.game_url);
        initViews();
        AndroidBug5497Workaround.assistActivity(this);
    }

    private void initViews() {
        splashImageView = findViewById(R.id.iv_splash);
        webView = findViewById(R.id.webView);

        setUpWebView();
    }

    private void setUpWebView() {
        WebSettings settings = webView.getSettings();

        // 不能使用 setJavaScriptEnabled(false)取消Javascript，这样吧h5能力全给废了
        settings.setJavaScriptEnabled(true);

        // H5存储
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        // 最大优先级
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 允许文件访问
        settings.setAllowFileAccess(true);
        //设置状态缓存
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(this.getCacheDir().getAbsolutePath());

        // 页面自适应
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // 视频播放-->无需用户手势即可播放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        //隐藏缩放工具
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);

        //加入当平台区分。
        String userAgent = settings.getUserAgentString();
        // The appended marker lets page scripts tell they run inside this container.
        settings.setUserAgentString(userAgent + " 4399H5BoxContainer");

        // 5.0混合模式问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // android 5.0以上默认不支持Mixed Content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are enabled per WebView and only exist from API 21.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //设置cookie
        CookieUtils.setUserCookie(this, LoginManager.getInstance().getUserInfo());

        //设置js 交互
        webView.addJavascriptInterface(new JsBridgeInterface(this), "H5GameContainer");
        // Interface names must match the ones removed in onDestroy.
        webView.addJavascriptInterface(new LoginJsInterface(this, webView), "H5GameContainerJs");
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        // onPageStarted resets isControlByNative, so every new page starts with native splash
        // control until it sends action 1 or 2.
        webView.setWebViewClient(new H5WebClient(this, gameUrl) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isControlByNative = true;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                doOnPageFinished();
            }
        });

        webView.setWebChromeClient(new H5WebChromeClient());

        webView.loadUrl(gameUrl);
    }

    /**
     * 网页加载完成逻辑处理
     */
    private void doOnPageFinished() {
        // Under native control, a hide is scheduled 1000 ms later and finishFlag stays false until
        // it runs, so several page finishes within that second queue only one hide. When the page
        // controls the splash, the flag is just reset to true.
        if (isControlByNative) {
            if (finishFlag) {
                finishFlag = false;
                weakHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSplashStatus(false);
                        finishFlag = true;
                    }
                }, 1000);
            }
        } else {
            finishFlag = true;
        }
    }

    @Override
    public void onWebActionResult(int jsAction, Map<String, Object> jsActionResData) {
        // Action 1 shows and 2 hides the splash, and both hand splash control to the page until
        // the next page start; 3 reloads; other values are ignored.
        switch (jsAction) {
            // loading显示
            case 1:
                //是否有自己控制闪屏页
                isControlByNative = false;
                showSplashStatus(true);
                break;
            // loading关闭
            case 2:
                isControlByNative = false;
                showSplashStatus(false);
                break;
            // 刷新
            case 3:
                reloadUrl();
                break;
        }
    }

    /**
     * 重新加载
     */
    private void reloadUrl() {
        // History is cleared first so back navigation does not return to pages visited before the
        // reload.
        webView.clearHistory();
        webView.loadUrl(gameUrl);
    }

    /**
     * The null check lets the splash calls run even if the view was not found in the layout.
     */
    protected void showSplashStatus(boolean isShow) {
        if (splashImageView != null) {
            splashImageView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewUtil.onResume(webView);
        Log.i(TAG, "----onResume----");
    }

    @Override
    protected void onPause() {
        // The finishing state is passed so the helper knows whether the activity is about to be
        // destroyed.
        WebViewUtil.onPause(webView, isFinishing());
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        LogUtil.info("onBackPressed");
        LogUtil.info("webview.getUrl == " + webView.getUrl());
        LogUtil.info("webview.getOriginalUrl == " + webView.getOriginalUrl());

        // Away from the game URL with history present, back reloads the game URL instead of
        // stepping back one page, e.g. game, then A, then B returns straight to the game.
        if (!gameUrl.equals(webView.getOriginalUrl())) {
            if (webView.canGoBack()) {
                webView.loadUrl(gameUrl);
                return;
            }
        }

        long secondTime = System.currentTimeMillis();
        // Example: presses at 10000 and 11500 ms differ by 1500, so the activity finishes; a
        // second press at 12500 differs by 2500, shows the toast again and restarts the window.
        if (secondTime - mPressedTime > 2000) {
            Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
            mPressedTime = secondTime;
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending splash hides are dropped so none runs after destruction.
        weakHandler.removeCallbacksAndMessages(null);

        if (webView != null) {
            ViewParent parent = webView.getParent();
            // removeAllViews on the parent detaches every child of that container, splash image
            // included, not only the WebView.
            if (parent != null) {
                ((ViewGroup) parent).removeAllViews();
            }
            webView.removeAllViews();
            webView.stopLoading();
            webView.removeJavascriptInterface("H5GameContainer");
            webView.removeJavascriptInterface("H5GameContainerJs");
        }
        super.onDestroy();
    }

    /**
     * Last download request, kept so onRequestPermissionsResult can resume it after the permission
     * prompt.
     */
    private String downloadUrl;
    private String dlContentDisposition;
    private String dlMimetype;

    //下载监听
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            downloadUrl = url;
            dlContentDisposition = contentDisposition;
            dlMimetype = mimetype;

            //判断是否是4399
            if (downloadUrl != null && !downloadUrl.contains("4399") && !downloadUrl.contains(".apk")) {
                // Reached only when the URL contains neither "4399" nor ".apk"; a URL with either
                // passes, and a null URL skips this filter.
                Toast.makeText(MainActivity.this, "非法下载", Toast.LENGTH_SHORT).show();
                return;
            }

            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadBySystem(url, contentDisposition, mimetype);
                Toast.makeText(MainActivity.this, "开始下载,请到通知栏查看...", Toast.LENGTH_SHORT).show();
            } else {
                // The answer arrives in onRequestPermissionsResult, which reuses the stored
                // download fields.
                ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, REQ_PERMISSION_CODE);
            }
        }
    }

    /**
     * 权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQ_PERMISSION_CODE) {
            // Permission is checked again instead of reading grantResults; when denied, the URL is
            // handed to an outside app through a view intent.
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(MainActivity.this, "正在通知栏下载...", Toast.LENGTH_SHORT).show();
                downloadBySystem(downloadUrl, dlContentDisposition, dlMimetype);
            } else {
                Toast.makeText(MainActivity.this, "未开启存储卡权限，无法进行下载", Toast.LENGTH_SHORT).show();
                startIntentBySystem(downloadUrl);
            }
        }
    }

    /**
     * 打开第三方浏览器
     */
    private void startIntentBySystem(String url) {
        // Any failure to parse or launch, such as no app handling the URI, is swallowed silently.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * 判断是否拥有权限
     *
     * @param permission 权限
     * @return true：拥有权限
     */
    private boolean hasPermission(String permission) {
        int result = ActivityCompat.checkSelfPermission(this, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 使用系统下载
     */
    private void downloadBySystem(String url, String contentDisposition, String mimetype) {
        // The request runs only on Wi-Fi and not on metered networks, shows a notification that
        // stays after completion, and stays hidden from the Downloads app.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            request.setAllowedOverMetered(false);
        }
        request.setVisibleInDownloadsUi(false);
        request.setAllowedOverRoaming(true);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // The file name is guessed from URL, content disposition and MIME type and saved in the
        // public Downloads directory.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        Log.d("webgame_download", String.format("fileName:{%s}", fileName));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is only logged, so the download is not tracked after it is queued.
        long downloadId = manager.enqueue(request);

        Log.d("webgame_download", String.format("downloadId:{%s}", downloadId));
    }

}
