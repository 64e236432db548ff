/*
 * Tests three rules without the server: which report requests CommunityRequestPolicy lets through,
 * which Set-Cookie headers the plug-in keeps in a session state, and how the session store reads
 * its encrypted file back. The store test writes files with its own helper, so it can give the
 * store cookie lists the store would never save itself.
 */
package ru.bratalio.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A well-formed request id; the refused case below drops its last character.
     */
    private static final String ID = "0a1b2c3d-0000-4000-8000-00000000abcd";
    /**
     * A cookie value 43 characters long, the same length as the ids the server hands out.
     */
    private static final String VALUE = "A".repeat(42) + "_";

    /**
     * Returns true when the policy returns and false when it throws IllegalArgumentException; any
     * other exception fails the test.
     */
    private static boolean allowed(String path, Map<String, Object> body) {
        try {
            CommunityRequestPolicy.request("report", path, body);
            return true;
        } catch (IllegalArgumentException refused) {
            return false;
        }
    }

    /** A marker report, changed by name and value pairs; a null value removes the key. */
    private static boolean marker(Object... changes) {
        // Map.of is immutable, so the defaults are copied into a HashMap that the changes can
        // edit.
        Map<String, Object> body = new HashMap<>(Map.of("city", "moscow", "markerId", "external:7", "lat", 55.75, "lng", 37.62, "initData", "", "requestId", ID));
        for (int index = 0; index < changes.length; index += 2)
            if (changes[index + 1] == null)
                body.remove(changes[index]);
            else
                body.put((String) changes[index], changes[index + 1]);
        return allowed("/api/community-reports/observe", body);
    }

    @Test
    public void policyAllowsOnlyItsFixedRequests() {
        Map<String, Object> answer = Map.of("initData", "", "requestId", ID);
        // A point id may use a plain colon or %3a, but a leading zero in the number or any other
        // escape is refused.
        assertTrue(allowed("/api/community-reports/koshey:12/confirm", answer));
        assertTrue(allowed("/api/community-reports/koshey%3a12/absent", answer));
        assertFalse(allowed("/api/community-reports/koshey:012/confirm", answer));
        assertFalse(allowed("/api/community-reports/koshey%3B12/confirm", answer));
        assertTrue(marker());
        // Whole numbers at the ends of the range are accepted, as an Integer and as a Long; 90.01,
        // a BigInteger and NaN are refused.
        assertTrue(marker("lat", -90, "lng", 180L));
        assertFalse(marker("lat", 90.01));
        assertFalse(marker("lat", BigInteger.ONE));
        assertFalse(marker("lng", Double.NaN));
        // The body must have exactly the known keys, the city in its lower-case form, a marker
        // number without leading zeros, empty initData and a full-length request id.
        assertFalse(marker("extra", 1));
        assertFalse(marker("city", null));
        assertFalse(marker("city", "Moscow"));
        assertFalse(marker("markerId", "external:07"));
        assertFalse(marker("initData", "user=1"));
        assertFalse(marker("requestId", "0a1b2c3d-0000-4000-8000-00000000abc"));
    }

    @Test
    public void keepsOnlyKnownHostOnlySecureHttpOnlyRootCookies() throws Exception {
        // acceptCookies is called through reflection; setAccessible lets the test reach it
        // whatever its access.
        Method accept = KosheyCommunityPlugin.class.getDeclaredMethod("acceptCookies", String.class, CommunitySessionStore.State.class);
        accept.setAccessible(true);
        KosheyCommunityPlugin plugin = new KosheyCommunityPlugin();
        CommunitySessionStore.State state = new CommunitySessionStore.State();
        String cookie = "kd_community=" + VALUE + "; Max-Age=600";
        // Each variant breaks one rule: it has a Domain attribute, a path other than /, no
        // HttpOnly, no Secure, or no Path. None of them may be kept.
        for (String refused : new String[] {"; Path=/; Secure; HttpOnly; Domain=" + CommunityRequestPolicy.HOST,
                "; Path=/api; Secure; HttpOnly", "; Path=/; HttpOnly", "; Path=/; Secure", "; Secure; HttpOnly"})
            accept.invoke(plugin, cookie + refused, state);
        // Even with every required attribute, a cookie with another name is ignored.
        accept.invoke(plugin, "kd_other=" + VALUE + "; Max-Age=600; Path=/; Secure; HttpOnly", state);
        assertTrue(state.cookies.isEmpty());
        accept.invoke(plugin, cookie + "; Path=/; Secure; HttpOnly", state);
        assertEquals(VALUE, state.cookies.get("kd_community").value);
        // Max-Age=0 for a cookie already kept removes it from the state.
        accept.invoke(plugin, "kd_community=" + VALUE + "; Max-Age=0; Path=/; Secure; HttpOnly", state);
        assertTrue(state.cookies.isEmpty());
    }

    @Test
    public void sessionStoreRefusesTamperedOrRepeatedCookiesAndDropsExpiredOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CommunitySessionStore store = new CommunitySessionStore(context);
        File file = new File(context.getNoBackupFilesDir(), "community-session-v1.bin");
        long later = System.currentTimeMillis() + 60_000;
        CommunitySessionStore.State state = new CommunitySessionStore.State();
        state.cookies.put("kd_community", new CommunitySessionStore.Cookie("kd_community", VALUE, later));
        store.save(state);
        byte[] saved = Files.readAllBytes(file.toPath());
        // Flipping one bit in the saved bytes must make load throw, because the authenticated
        // encryption no longer verifies.
        saved[20] ^= 1;
        Files.write(file.toPath(), saved);
        assertThrows(Exception.class, store::load);

        String cookie = "{\"name\":\"%s\",\"value\":\"" + VALUE + "\",\"expiresAt\":%d}";
        // Two cookies with the same name are refused outright instead of one overwriting the
        // other.
        write(file, String.format(cookie, "kd_community", later) + "," + String.format(cookie, "kd_community", later));
        assertThrows(IllegalStateException.class, store::load);
        // The first cookie expired a minute ago and is dropped on load; the login cookie is still
        // valid and is the only key left.
        write(file, String.format(cookie, "kd_community", later - 120_000) + "," + String.format(cookie, "kd_community_login", later));
        assertEquals("[kd_community_login]", store.load().cookies.keySet().toString());
    }

    /** Writes a session file as the store does, with the store's key. */
    private static void write(File file, String cookies) throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses the key already in the Android keystore under the store's alias, which exists
        // because save ran earlier in this test.
        cipher.init(Cipher.ENCRYPT_MODE, ((KeyStore.SecretKeyEntry) keys.getEntry("ru.bratalio.drive.community.v1", null)).getSecretKey());
        // The same associated data the store binds to its file; a different string would fail
        // authentication on load.
        cipher.updateAAD("KosheyCommunity-session-v1".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // File layout: a version byte of 1, then the IV the cipher chose at init, then the
        // ciphertext followed by the GCM tag that doFinal appends.
        out.write(1);
        out.write(cipher.getIV());
        out.write(cipher.doFinal(("{\"schemaVersion\":1,\"revocationPending\":false,\"cookies\":[" + cookies + "]}").getBytes(StandardCharsets.UTF_8)));
        Files.write(file.toPath(), out.toByteArray());
    }
}
