/*
 * Writes encrypted entries into the SDK shared preferences: both key and value go through
 * SecureWriter.encrypt, and the value is first wrapped in random numbers. putBoolean also updates
 * the VocAccelerator cache, and remove deletes an entry by encrypting the plain key the same way
 * putString does.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.Random;

class SecurePreferenceWriteHandler {

    private final SharedPreferences mSharedPreferences;
    private final SecureWriter mWriter;

    SecurePreferenceWriteHandler(Context context){
        mSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        mWriter = new SecureWriter(context);
    }

    void putString(String key, String value) throws Exception {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        value = saltedValue(value);
        editor.putString(mWriter.encrypt(key.getBytes()), mWriter.encrypt(value.getBytes()));

        // The literal "production" never equals "mock", so apply, the asynchronous write, is used.
        if("production".equals("mock"))
            editor.commit();
        else
            editor.apply();
    }

    /**
     * The cache is updated before the write, so it already holds the new value if encryption then
     * throws.
     */
    void putBoolean(String key, boolean value) throws Exception {
        //Keep the cached value in sync with the stored one
        VocAccelerator.getInstance().putSecurePreferenceBooleanToCache(key,value);

        putString(key, Boolean.toString(value));
    }

    void remove(String key) {

        try {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(mWriter.encrypt(key.getBytes()));
            if ("production".equals("mock"))
                editor.commit();
            else
                editor.apply();
        } catch (Exception e) {
            // may be encryption exception, but can't do anything - suppress.
        }
    }

    /**
     * Produces pre&value&post, for example "4&true&17"; max lies in 1 to Integer.MAX_VALUE and pre
     * and post in 0 to max-1, so a value containing & still sits between the first and last
     * separators.
     */
    private String saltedValue(String value) {

        Random random = new Random();
        int max = random.nextInt(Integer.MAX_VALUE) + 1;
        int pre = random.nextInt(max);
        int post = random.nextInt(max);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(pre).append('&').append(value).append('&').append(post);
        return strBuilder.toString();
    }

}
