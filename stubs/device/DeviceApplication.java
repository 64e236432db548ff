/*
 * Stand-in for the device that hosts the app under Robolectric (robolectric.properties names it
 * as the application): it installs what a phone has and Robolectric lacks, the AndroidKeyStore,
 * an installed WebView package, and Android's own HTTP stack for https URLs (the JVM's hides
 * HttpOnly Set-Cookie headers from the app once a default CookieHandler is set). The app's own
 * code is unchanged.
 */
package device;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.android.okhttp.HttpsHandler;

import java.net.URL;
import java.security.Security;

import org.robolectric.shadows.ShadowWebView;

/**
 * Runs on each test's onCreate; the static flag guards the handler factory because the JVM allows
 * only one to be set.
 */
public class DeviceApplication extends Application {
    private static boolean httpStack;

    @Override
    public void onCreate() {
        super.onCreate();
        Security.addProvider(new AndroidKeyStoreProvider());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (!httpStack) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
            httpStack = true;
        }
    }
}
