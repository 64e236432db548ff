/*
 * Stand-in for the device that hosts the app under Robolectric (robolectric.properties names it
 * as the application): it installs what a phone has and Robolectric lacks, the AndroidKeyStore
 * and an installed WebView package. The app's own code is unchanged.
 */
package device;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.security.Security;

import org.robolectric.shadows.ShadowWebView;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Security.addProvider(new AndroidKeyStoreProvider());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
