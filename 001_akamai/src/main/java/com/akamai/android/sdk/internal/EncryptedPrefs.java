/*
 * Stores string and boolean values in the SDK's shared preferences, with both key and value
 * encrypted by a CipherProvider and Base64 encoded. Values get a random prefix and suffix before
 * encryption, but keys do not. So a later remove finds an entry only if encrypting the same name
 * again gives the same text.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.util.AnaUtils;

import java.util.Random;

class EncryptedPrefs {

    private Context context;
    private SharedPreferences prefs;
    private CipherProvider cipher;

    EncryptedPrefs(Context context){
        this.context = context;
        prefs = AnaUtils.getSDKSharedPreferences(this.context);
        cipher = new CipherProvider(context);
    }

    protected void putEncrypted(String name, String value) throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        String val = withNonce(value);
        // The name and the nonce-wrapped value are each encrypted and Base64 encoded, and the
        // encoded name becomes the preference key.
        editor.putString(cipher.encryptBase64(name.getBytes()), cipher.encryptBase64(val.getBytes()));
        // apply writes in the background and returns nothing, so a failed disk write is not
        // reported to the caller.
        editor.apply();
    }

    protected void putBoolean(String name, boolean value) throws Exception{
        // Stored as the text true or false, wrapped and encrypted like any other value.
        putEncrypted(name, Boolean.toString(value));
    }

    // remove by only encrypted name
    protected void removeEncrypted(String name){
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(cipher.encryptBase64(name.getBytes()));
            editor.apply();
        } catch (Exception e) {
            // ignored
        }
    }

    // nonce components: <random>&<value>&<random>
    private String withNonce(String value){
        Random random = new Random();
        // size runs from 1 to Integer.MAX_VALUE, so nextInt(size) never receives 0 and both parts
        // fall in 0..size-1; for example, the value true may become 815&true&42.
        int size = random.nextInt(Integer.MAX_VALUE) + 1;
        int idx1 = random.nextInt(size);
        int idx2 = random.nextInt(size);
        return String.valueOf(idx1) + '&' + value + '&' + String.valueOf(idx2);
    }
}
