/*
 * Checks that the activity starts the bridge with the KosheyCommunity plug-in on the local page,
 * and that the plug-in refuses calls once the WebView shows another origin.
 */
package ru.bratalio.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheBridgeWithThePluginOnTheLocalPage() {
        Page page = new Page();
        assertNotNull(page.bridge.getPlugin("KosheyCommunity").getInstance());
        assertEquals("https://localhost", page.bridge.getWebView().getUrl());
    }

    @Test
    public void refusesCallsFromAnotherOrigin() throws Exception {
        Page page = new Page();
        // After navigating away, even a well-formed cancel must be refused as an invalid native
        // request.
        page.bridge.getWebView().loadUrl("https://elsewhere.example");
        JSObject answer = page.call("cancel", new JSObject().put("operationId", "00000000-0000-4000-8000-000000000001"));
        assertEquals("invalid_native_request", answer.getString("code"));
    }
}
