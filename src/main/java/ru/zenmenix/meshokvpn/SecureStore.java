/*
 * Keeps one subscription string in the "secure" preferences, encrypted with AES-GCM under a
 * Keystore key aliased "mesh-link" and stored as base64 IV, a colon, then base64 ciphertext with
 * tag. save encrypts and writes; snapshot returns the raw stored text; decode and load decrypt it,
 * giving "" on any failure.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
    static String snapshot(Context context) {
        return context.getSharedPreferences("secure", Context.MODE_PRIVATE)
                .getString("subscription", "");
    }

    /**
     * Only checks that a colon appears after the first character; it does not prove the value
     * decrypts.
     */
    static boolean hasStored(Context context) {
        return snapshot(context).indexOf(':') > 0;
    }

    /**
     * Compares raw encrypted text, so saving the same subscription again with a new IV counts as a
     * change.
     */
    static boolean unchanged(Context context, String expected) {
        return expected.equals(snapshot(context));
    }

    /**
     * Generates the key on first use; it stays in the Keystore and is fetched by alias with no
     * password.
     */
    static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("mesh-link")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("mesh-link",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("mesh-link", null);
    }

    static void save(Context context, String subscription) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is not supplied, so the cipher chooses it and getIV must be read after init.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(subscription
                .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // apply() updates the in-memory preferences at once and writes to disk later, so snapshot
        // sees the new value immediately.
        context.getSharedPreferences("secure", Context.MODE_PRIVATE)
                .edit().putString("subscription", value).apply();
    }

    static String load(Context context) {
        return decode(snapshot(context));
    }

    static String decode(String stored) {
        try {
            // Base64 output has no colon, so a well-formed value splits into exactly two parts.
            String[] parts = stored.split(":");
            if (parts.length != 2) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag is checked on doFinal; tampered data or a missing key throws and
            // yields "".
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }
}
