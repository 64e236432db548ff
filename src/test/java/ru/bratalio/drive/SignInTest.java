/*
 * Follows the sign-in life cycle through the plug-in against the shared server process: restore
 * with no session, begin and poll around a Telegram confirmation, logout, and a logout during an
 * outage that is finished on the next restore. After these steps it reads the encrypted session
 * store to see what the plug-in kept.
 */
package ru.bratalio.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.getcapacitor.JSObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Community.start();
    }

    @Test
    public void restoresNoSessionBeforeSignIn() throws Exception {
        JSObject answer = new Page().request("restore");
        assertEquals(200, answer.getInt("status"));
        // Compared as a whole string, so any added key or change in key order fails.
        assertEquals("{\"authenticated\":false,\"telegramAvailable\":true,\"codeIssuanceAvailable\":true}", answer.getJSObject("data").toString());
    }

    @Test
    public void signsInThroughTelegram() throws Exception {
        Page page = new Page();
        JSObject begun = page.request("begin").getJSObject("data");
        assertTrue(begun.getBoolean("pending"));
        assertTrue(begun.getString("verification").matches("[0-9]{6}"));
        assertTrue(begun.getString("telegramUrl").startsWith("https://t.me/example_map_bot?start=kdmap_"));
        assertTrue(page.request("poll").getJSObject("data").getBoolean("pending"));

        Community.confirm(begun.getString("verification"));
        assertTrue(page.request("poll").getJSObject("data").getBoolean("authenticated"));
        CommunitySessionStore.State state = new CommunitySessionStore(page.activity).load();
        // Only the session cookie remains, because the server expired the login cookie with
        // Max-Age 0 when it issued the session.
        assertEquals("[kd_community]", state.cookies.keySet().toString());
        assertTrue(page.request("restore").getJSObject("data").getBoolean("authenticated"));
        // The barrier keeps the session cookie out of the WebView's cookie jar.
        assertNull(CookieManager.getInstance().getCookie(CommunityRequestPolicy.ORIGIN));
    }

    @Test
    public void signsOut() throws Exception {
        Page page = new Page();
        Community.signIn(page);
        assertEquals("{\"authenticated\":false,\"logoutComplete\":true}", page.request("logout").getJSObject("data").toString());
        assertTrue(new CommunitySessionStore(page.activity).load().cookies.isEmpty());
        assertFalse(page.request("restore").getJSObject("data").getBoolean("authenticated"));
    }

    @Test
    public void replaysTheRevocationWhenTheServerWasDown() throws Exception {
        Page page = new Page();
        Community.signIn(page);
        // With the server stopped, the logout call cannot reach it, so the revocation stays
        // pending.
        Community.stop();
        try {
            assertEquals("{\"authenticated\":false,\"logoutComplete\":false}", page.request("logout").getJSObject("data").toString());
            assertTrue(new CommunitySessionStore(page.activity).load().revocationPending);
        } finally {
            // Restarted in finally so later tests in the JVM still have a server.
            Community.start();
        }
        // The restarted process holds no sessions, so the checks that matter are that restore
        // cleared both the pending flag and the stored cookies.
        assertFalse(page.request("restore").getJSObject("data").getBoolean("authenticated"));
        CommunitySessionStore.State state = new CommunitySessionStore(page.activity).load();
        assertFalse(state.revocationPending);
        assertTrue(state.cookies.isEmpty());
    }
}
