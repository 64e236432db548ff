/*
 * Starts the Capacitor bridge activity behind the AndroidX splash screen. The community plugin is
 * registered before super.onCreate, so the bridge it creates includes it.
 */
package ru.bratalio.drive;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SplashScreen splash = SplashScreen.installSplashScreen(this);
		registerPlugin(KosheyCommunityPlugin.class);
		super.onCreate(savedInstanceState);
		splash.setOnExitAnimationListener(SplashScreenViewProvider::remove);
	}
}
