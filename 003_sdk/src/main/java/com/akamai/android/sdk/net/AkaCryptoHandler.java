/*
 * Provides AES/CBC ciphers for SDK data, using a 16-byte key kept in the SDK shared preferences
 * under skey. The stored value is a random key XORed with a salt built from the device's
 * ANDROID_ID and the package name; getKey XORs it with the same salt again, and that salt is also
 * the cipher's IV. A key may instead be held RSA-encrypted under an Android Keystore alias and
 * flagged by ks_in_use; storeKey and getKey then decrypt it, store the decrypted bytes and delete
 * the keystore entry. The static sLock serializes key creation and this migration.
 */
package com.akamai.android.sdk.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.util.AnaUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AkaCryptoHandler {

    private final Context mContext;
    /**
     * Key and IV length in bytes: 16 bytes gives AES-128 and matches the 16-byte AES block size
     * that CBC needs for its IV.
     */
    private final int SHARED_KEY_SZ_BYTES = 16;

    /**
     * Static, so key creation and migration are serialized across every handler in the process,
     * not just within one instance.
     */
    private static final Object sLock = new Object();
    private static final String LOG_TAG = "AKC";

    AkaCryptoHandler(Context ctx) {
        mContext = ctx;
    }

    /**
     * Returns null when decryption is requested and no key is stored, or when cipher setup throws.
     * Only encryption creates a missing key.
     */
    protected Cipher getCipher(int opMode) {

        // requested mode must be ENCRYPT or DECRYPT
        if (opMode != Cipher.ENCRYPT_MODE && opMode != Cipher.DECRYPT_MODE) {
            throw new UnsupportedOperationException("Only mode ENCRYPT and DECRYPT supported");
        }

        Cipher cipher = null;

        byte[] key = getKey();
        // if key is not set yet, do it now
        if (key == null && opMode == Cipher.ENCRYPT_MODE) {
            storeKey();
            // get it again
            key = getKey();
        }

        if (key != null) {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            try {
                /*
                    Initialize a Cipher object which will ultimately
                    be used to do encryption/decryption.
                */
                cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

                // IV derived from the device and app
                byte[] salt = generateSalt();
                // The IV is the same salt on every call for a given device and app, so decryption
                // can rebuild it without storing it next to the data.
                cipher.init(opMode, keySpec, new IvParameterSpec(salt));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cipher;
    }

    /**
     * Does nothing when a plain key is already stored and no keystore key is in use.
     */
    void storeKey() {
        synchronized (sLock) {
            final SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(mContext);
            String cipherKey = sharedPrefs.getString("skey", null);
            if (TextUtils.isEmpty(cipherKey)) {
                // generateKey returns null on failure. saltedKey then returns null and skey stays
                // unset, so getCipher returns null.
                byte[] seedKey = generateKey();
                byte[] iv = generateSalt();

                // Worked per byte: seed 0x5A XOR salt 0x33 stores 0x69, and getKey later computes
                // 0x69 XOR 0x33 to recover 0x5A.
                byte[] saltedBytes = saltedKey(seedKey, iv);

                if (saltedBytes != null) {
                    SharedPreferences.Editor ed = sharedPrefs.edit();
                    ed.putString("skey",
                                 Base64.encodeToString(saltedBytes, Base64.NO_WRAP));
                    ed.apply();
                }
            } else {
                // While ks_in_use is set and the keystore alias exists, the existing skey is
                // RSA-encrypted; it is decrypted here and stored back as plain bytes.
                if (isUsingRSAKeys()) {
                    // check if we need to update the keys
                    byte[] hashBytes = Base64.decode(cipherKey.getBytes(), Base64.NO_WRAP);
                    PrivateKey privateKey = getRSAPrivateKey();
                    try {
                        Cipher ciph = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        ciph.init(Cipher.DECRYPT_MODE, privateKey);
                        byte[] decrypt = ciph.doFinal(hashBytes);

                        // Stores the decrypted bytes without XORing them with the salt. Later
                        // getKey calls therefore return the decrypted bytes XOR salt, the same
                        // value getKey returns during its own migration.
                        deleteRSAKeyAndStoreSaltedKey(decrypt);
                    } catch (Exception e) {
                        e.printStackTrace();

                        Logger.e("AkaSdkLogger-map", LOG_TAG + ": Clear existing keys");

                        // If decryption fails the stored key cannot be recovered. The key, the
                        // flag and the keystore entry are all dropped, and a new key is made on
                        // the next encrypt.
                        removeRSAKeys(true);
                    }
                }
            }
        }
    }

    /**
     * With clearSharedKey true, skey is removed too and the web content purge runs on a separate
     * thread, so this method returns without waiting for it.
     */
    private void removeRSAKeys(boolean clearSharedKey) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean("ks_in_use", false);

        if (clearSharedKey) {
            ed.remove("skey");

            // Media caches based on old key will not work anymore, so purge them proactively
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AnaFeedController.clearHttpsWebContent(mContext);
                }
            }).start();
        }
        // Preference changes are applied before the keystore entry is deleted. A keystore failure
        // is only printed and leaves the preferences already updated.
        ed.apply();

        try {
            // remove key
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("aK@mA!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the decrypted key and clears ks_in_use in one editor so both changes are applied
     * together, then deletes the keystore entry.
     */
    private void deleteRSAKeyAndStoreSaltedKey(byte[] decrypt) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString("skey", Base64.encodeToString(decrypt, Base64.NO_WRAP));
        ed.putBoolean("ks_in_use", false);
        ed.apply();

        try {
            // remove key
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("aK@mA!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the alias is missing or the keystore cannot be read. The callers'
     * Cipher.init then throws on the null key, and they treat that as a lost key.
     */
    private PrivateKey getRSAPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias("aK@mA!")) {
                return null;
            }
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("aK@mA!",
                                                                                          null);
            return entry.getPrivateKey();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": Unable to get private key.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when ks_in_use is set and the keystore still holds the alias. If the flag is set
     * but the alias is missing, all key state is cleared and false is returned; a keystore error
     * also returns false.
     */
    private boolean isUsingRSAKeys() {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);
        if (sharedPreferences.getBoolean("ks_in_use", false)) {
            // keystore data may have been purged
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                boolean keyExists = keyStore.containsAlias("aK@mA!");

                if (!keyExists) {
                    Logger.e("AkaSdkLogger-map", LOG_TAG + ": KS purged...clear existing keys");
                    removeRSAKeys(true);
                }
                return keyExists;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the 16-byte AES key, which is the stored bytes XORed with the device salt, after
     * first migrating a keystore-protected key if needed. Returns null when nothing is stored or
     * when migration fails.
     */
    private byte[] getKey() {
        final SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(mContext);

        String cipherKey = sharedPreferences.getString("skey", null);

        if (!TextUtils.isEmpty(cipherKey)) {
            // Only the keystore check and migration run under sLock; the plain path below reads
            // preferences without it.
            synchronized (sLock) {
                if (isUsingRSAKeys()) {
                    /*
                        Upgrade required from RSA keys to salted bytes for unique device + app
                     */
                    byte[] hashBytes = Base64.decode(cipherKey.getBytes(), Base64.NO_WRAP);
                    PrivateKey privateKey = getRSAPrivateKey();
                    Cipher cipher = null;
                    try {
                        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.DECRYPT_MODE, privateKey);
                        byte[] decrypt = cipher.doFinal(hashBytes);

                        deleteRSAKeyAndStoreSaltedKey(decrypt);

                        byte[] iv = generateSalt();
                        final byte[] finalKey = saltedKey(decrypt, iv);

                        // now proceed with the rest
                        return finalKey;
                    } catch (Exception e) {
                        e.printStackTrace();

                        Logger.e("AkaSdkLogger-map", LOG_TAG + ": Clear existing keys");

                        removeRSAKeys(true);

                        return null;
                    }
                }
            }
            // re-fetch key
            cipherKey = sharedPreferences.getString("skey", null);
            if (!TextUtils.isEmpty(cipherKey)) {
                byte[] hashBytes = Base64.decode(cipherKey.getBytes(), Base64.NO_WRAP);
                byte[] iv = generateSalt();
                final byte[] finalKey = saltedKey(hashBytes, iv);

                // now proceed with the rest
                return finalKey;
            }
        }
        return null;
    }

    /**
     * XORs each seed byte with the salt byte at the same index into a 16-byte result, and a null
     * seed or salt yields null. The seed from generateKey is 16 bytes, one per result slot.
     */
    private byte[] saltedKey(byte[] seedKey, byte[] iv) {

        if (seedKey == null || iv == null) return null;

        byte[] finalKey = new byte[SHARED_KEY_SZ_BYTES];
        for (int i = 0; i < seedKey.length; i++) {
            finalKey[i] = (byte) (seedKey[i] ^ iv[i]);
        }
        return finalKey;
    }

    private byte[] generateKey() {
        byte[] rawKey = null;
        try {
            SecureRandom rng = SecureRandom.getInstance("SHA1PRNG");
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            // 16 * 8 gives a 128-bit AES key, so getEncoded yields 16 bytes.
            kgen.init(SHARED_KEY_SZ_BYTES * 8, rng);
            SecretKey skey = kgen.generateKey();
            rawKey = skey.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rawKey;
    }

    private byte[] generateSalt() {
        // getBytes uses the platform default charset, so the 16 chars can encode to more than 16
        // bytes. Only the first 16 bytes are copied, and a shorter result is padded with zero
        // bytes.
        byte[] bytes = generateUniqueString().getBytes();
        byte[] iv = new byte[SHARED_KEY_SZ_BYTES];
        System.arraycopy(bytes, 0, iv, 0, bytes.length < SHARED_KEY_SZ_BYTES ? bytes.length : SHARED_KEY_SZ_BYTES);
        return iv;
    }

    @SuppressLint("HardwareIds")
    private String generateUniqueString() {

        // Generate AndroidID using Settings.Secure.ANDROID_ID
        String raw = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // append pkg name at the end
        raw += mContext.getPackageName() + "1@2#3$4%s@t3lL1T";

        // truncate and reverse it with index
        char[] array = new char[SHARED_KEY_SZ_BYTES];
        for (int i = 0; i < array.length; i++) {
            // Even indices keep the character, and odd indices swap its two bytes with
            // Character.reverseBytes; for example 'a', 0x0061, becomes 0x6100. The appended suffix
            // alone has 16 characters, so raw always has indices 0 to 15.
            array[i] = (i & 1) == 0 ? raw.charAt(i) : Character.reverseBytes(raw.charAt(i));
        }
        return new String(array);
    }
}
