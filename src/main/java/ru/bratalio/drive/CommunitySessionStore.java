/*
 * Keeps community session cookies and a revocation-pending flag in one file in the no-backup
 * directory, encrypted with AES-GCM under an Android Keystore key. save serializes a State to
 * JSON, encrypts it, and writes a format byte, the IV and the ciphertext through AtomicFile. load
 * reverses that and validates again, and clear deletes the file. The three methods synchronize on
 * the instance, so calls on one store never interleave. Cookies that fail valid are dropped
 * without error on both save and load, while structural problems throw
 * IllegalStateException("session_store_unavailable").
 */
package ru.bratalio.drive;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommunitySessionStore {
    private static final String ALIAS = "ru.bratalio.drive.community.v1";
    /**
     * The AAD is authenticated but not stored, so decryption succeeds only when load supplies the
     * same bytes that save used.
     */
    private static final byte[] AAD =
        "KosheyCommunity-session-v1".getBytes(StandardCharsets.UTF_8);

    private final AtomicFile file;

    CommunitySessionStore(Context context) {
        // The no-backup directory leaves the file out of Android's automatic backups.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "community-session-v1.bin"));
    }

    static boolean knownName(String name) {
        return "kd_community".equals(name) || "kd_community_login".equals(name);
    }

    /**
     * The value must be exactly 43 characters from the URL-safe base64 alphabet. The expiry must
     * be strictly in the future and at most 366 days ahead. With now = 0, an expiresAt of
     * 31,622,400,000 passes and one millisecond more fails. A null name fails through knownName.
     */
    static boolean valid(final Cookie cookie, long now) {
        return knownName(cookie.name)
            && cookie.value != null
            && cookie.value.matches("^[A-Za-z0-9_-]{43}$")
            && cookie.expiresAt > now
            && cookie.expiresAt - now <= 366L * 86400000L;
    }

    /**
     * AndroidKeyStore must be loaded with null before use. load passes create=false, so reading
     * never generates a key, and a missing key makes reading fail instead.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        }
        if (!create) throw new IllegalStateException("session_store_unavailable");
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        // Randomized encryption stops callers from choosing an IV, so the keystore generates one
        // and save reads it back with getIV.
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    synchronized State load() throws Exception {
        File primary = file.getBaseFile();
        // A leftover .bak file from an interrupted write counts as stored data, because AtomicFile
        // can read from it.
        File backup = new File(primary.getPath() + ".bak");
        if (!primary.exists() && !backup.exists()) return new State();
        byte[] stored;
        try (FileInputStream input = file.openRead();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            for (int read; (read = input.read(chunk)) != -1;) {
                // The size check runs before each write, so the buffer never grows past 16,384
                // bytes.
                if (buffer.size() + read > 16 * 1024) {
                    throw new IllegalStateException("session_store_unavailable");
                }
                buffer.write(chunk, 0, read);
            }
            stored = buffer.toByteArray();
        }
        // Layout: format byte, 12-byte IV, GCM ciphertext with 16-byte tag.
        if (stored.length < 1 + 12 + 16 || stored[0] != 1) {
            throw new IllegalStateException("session_store_unavailable");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is used, the IV is taken from bytes 1 to 12, and the ciphertext begins at
        // byte 13. doFinal throws if the data, tag or AAD does not match.
        cipher.init(Cipher.DECRYPT_MODE, key(false),
            new GCMParameterSpec(128, stored, 1, 12));
        cipher.updateAAD(AAD);
        JSONObject root = new JSONObject(new String(
            cipher.doFinal(stored, 13, stored.length - 13),
            StandardCharsets.UTF_8
        ));
        // optInt returns 0 for a missing key, so a file without schemaVersion is rejected.
        // revocationPending must be a real JSON boolean.
        if (root.optInt("schemaVersion") != 1
            || !(root.opt("revocationPending") instanceof Boolean)) {
            throw new IllegalStateException("session_store_unavailable");
        }
        JSONArray items = root.getJSONArray("cookies");
        // There are two known names, so more than two entries cannot be valid.
        if (items.length() > 2) {
            throw new IllegalStateException("session_store_unavailable");
        }
        State state = new State();
        state.revocationPending = root.getBoolean("revocationPending");
        long now = System.currentTimeMillis();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            Cookie cookie = new Cookie(
                item.getString("name"),
                item.getString("value"),
                item.getLong("expiresAt")
            );
            // Expired entries are skipped, but two valid entries with the same name reject the
            // whole file.
            if (valid(cookie, now)) {
                if (state.cookies.containsKey(cookie.name)) {
                    throw new IllegalStateException("session_store_unavailable");
                }
                state.cookies.put(cookie.name, cookie);
            }
        }
        return state;
    }

    /**
     * Only cookies that pass valid at this moment are written. The caller's State is left
     * unchanged.
     */
    synchronized void save(State state) throws Exception {
        JSONArray cookies = new JSONArray();
        long now = System.currentTimeMillis();
        for (Cookie cookie : state.cookies.values()) {
            if (valid(cookie, now)) {
                cookies.put(new JSONObject()
                    .put("name", cookie.name)
                    .put("value", cookie.value)
                    .put("expiresAt", cookie.expiresAt));
            }
        }
        JSONObject root = new JSONObject()
            .put("schemaVersion", 1)
            .put("cookies", cookies)
            .put("revocationPending", state.revocationPending);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(AAD);
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(root.toString().getBytes(StandardCharsets.UTF_8));
        // load expects a 12-byte IV. The 16,000 cap keeps the file at 1 + 12 + 16,000 = 16,013
        // bytes, under load's 16,384 limit.
        if (iv.length != 12 || cipherText.length > 16_000) {
            throw new IllegalStateException("session_store_unavailable");
        }
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(1);
            output.write(iv);
            output.write(cipherText);
            // failWrite discards the partial write and keeps the previous file. output stays null
            // only when startWrite itself failed.
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    synchronized void clear() throws Exception {
        file.delete();
        // Checking the file after delete turns a delete that silently did nothing into an
        // exception.
        if (file.getBaseFile().exists()) {
            throw new IllegalStateException("session_store_unavailable");
        }
    }

    static final class Cookie {
        final String name;
        final String value;
        final long expiresAt;

        Cookie(String name, String value, long expiresAt) {
            this.name = name;
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Cookies are keyed by name in insertion order, so save writes them in that order.
     */
    static final class State {
        boolean revocationPending;
        final LinkedHashMap<String, Cookie> cookies = new LinkedHashMap<>();
    }
}
