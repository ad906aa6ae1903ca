/*
 * Reads SDK shared preferences whose keys and values are stored as Base64 text of AkaCryptoHandler
 * cipher output. A lookup encrypts the plain key the same way to find the stored key, then
 * decrypts the stored value and drops its salt.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.akamai.android.sdk.util.AnaUtils;

import javax.crypto.Cipher;

final class SecurePreferenceReadHandler {

    private final AkaCryptoHandler mCryptoHandler;
    private final SharedPreferences mSharedPreferences;

    SecurePreferenceReadHandler(final Context context) {
        this.mSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        this.mCryptoHandler = new AkaCryptoHandler(context.getApplicationContext());
    }

    String getString(final String preferenceKey, final String preferenceDefaultValue)
            throws Exception {

        final String encryptedValue = this.mSharedPreferences.getString(this
                .encrypt(preferenceKey.getBytes()), preferenceDefaultValue);
        // A missing key yields the default, which is returned as given and never decrypted.
        if (!encryptedValue.equals(preferenceDefaultValue)) {
            return this.stripSalt(this.decrypt(encryptedValue));
        }
        return encryptedValue;
    }

    boolean getBoolean(final String preferenceKey, final boolean preferenceDefaultValue) throws
            Exception {
        // Boolean.parseBoolean gives true only for "true" in any case, so "yes" reads as false.
        return Boolean.parseBoolean(this.getString(preferenceKey, Boolean.toString
                (preferenceDefaultValue)));
    }

    boolean containsKey(final String preferenceKey) throws Exception {
        // Finds an entry only if encrypting the key yields the same text each time.
        return this.mSharedPreferences.contains(this.encrypt(preferenceKey.getBytes()));

    }

    private String stripSalt(final String stringWithSalt) {
        // Decrypted text is salt, '&', value; index 1 keeps the value.
        return stringWithSalt.split("&")[1];
    }

    private String decrypt(final String input) throws Exception {
        // Reverses encrypt: NO_WRAP Base64 decode, then decrypt-mode cipher.
        final byte[] encodedByteArray = Base64.decode(input.getBytes(), Base64.NO_WRAP);
        final byte[] resultByteArray = this.mCryptoHandler.getCipher(Cipher.DECRYPT_MODE).doFinal
                (encodedByteArray);
        return new String(resultByteArray);
    }

    private String encrypt(final byte[] input) throws Exception {
        return Base64.encodeToString(this.mCryptoHandler.getCipher(Cipher.ENCRYPT_MODE).doFinal
                (input), Base64.NO_WRAP);
    }

}
