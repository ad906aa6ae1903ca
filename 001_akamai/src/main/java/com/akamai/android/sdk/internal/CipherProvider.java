/*
 * Encrypts byte arrays, Base64 text and input streams with a Cipher in encrypt mode, which it gets
 * by reflection from a handler class loaded by name and built with the stored Context. Each
 * operation asks createCipher for a new Cipher, so no cipher state carries over from one call to
 * the next.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

class CipherProvider {
    private Context context;

    protected CipherProvider(Context context){
        this.context = context;
    }

    /**
     * Returns null if the class, constructor or method cannot be found or if any reflective call
     * throws; the stack trace is printed and the exception is not rethrown.
     */
    private Cipher createCipher(Context context){
        Class aClass;
        Cipher result = null;
        try {
            aClass = Class.forName("com.akamai.android.sdk.net.AkaCryptoHandler");
            Constructor constructor = aClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            Object obj = constructor.newInstance(context);
            Method method = aClass.getDeclaredMethod("getCipher", int.class);
            method.setAccessible(true);
            result = (Cipher) method.invoke(obj, Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    protected String encryptBase64(byte[] data) throws Exception {
        byte[] result = createCipher(context).doFinal(data);
        // NO_WRAP keeps the Base64 output on a single line with no line breaks, which lets
        // EncryptedPrefs use it as a preferences key.
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    protected InputStream wrapEncryptedStream(InputStream is) throws Exception{
        Cipher cipher = createCipher(context);
        // A null cipher means createCipher failed, and CipherInputStream needs a usable cipher, so
        // the caller gets an exception and no stream.
        if (cipher == null){
            throw new Exception("No cipher to encrypt...Skip");
        }
        return new CipherInputStream(is, cipher);
    }

    protected byte[] encryptBytes(byte[] data) throws Exception{
        return createCipher(context).doFinal(data);
    }
}
