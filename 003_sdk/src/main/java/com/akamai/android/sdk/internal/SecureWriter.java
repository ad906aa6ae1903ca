/*
 * Encrypts data with a Cipher obtained by reflection from AkaCryptoHandler, whose Context
 * constructor and getCipher(int) are made accessible and then called in encrypt mode. Each public
 * method asks for a cipher on every call, so no cipher is held between calls.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

class SecureWriter {

    private final Context mContext;

    SecureWriter(Context context){
        mContext = context;
    }

    /**
     * Returns null, after printing the stack trace, when loading the class, finding its members or
     * calling them fails.
     */
    private Cipher getEncryptCipher(Context context) {

        Cipher cipher = null;

        try {
            Class cryptoHandlerClass = Class.forName("com.akamai.android.sdk.net.AkaCryptoHandler");
            Constructor cryptoHandlerConstructor = cryptoHandlerClass.getDeclaredConstructor(Context.class);
            cryptoHandlerConstructor.setAccessible(true);
            Object cryptoHandlerObject = cryptoHandlerConstructor.newInstance(context);

            Method cipherInitMethod = cryptoHandlerClass.getDeclaredMethod("getCipher", int.class);
            cipherInitMethod.setAccessible(true);
            cipher = (Cipher) cipherInitMethod.invoke(cryptoHandlerObject, Cipher.ENCRYPT_MODE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cipher;
    }

    /**
     * Returns the ciphertext as Base64 without line breaks; with no cipher it encodes an empty
     * byte array instead of throwing.
     */
    String encrypt(byte[] data) throws Exception {
        String result = "";
        Cipher cipher = getEncryptCipher(mContext);
        byte[] encrypted = new byte[0];
        if(cipher != null) {
            encrypted = cipher.doFinal(data);
        }
        result = Base64.encodeToString(encrypted,Base64.NO_WRAP);
        return result;
    }

    /**
     * Bytes read through the returned stream are encrypted as they are read; unlike encrypt, a
     * missing cipher throws here.
     */
    InputStream getEncryptedInputStream(InputStream inputStream) throws Exception
    {
        Cipher cipher = getEncryptCipher(mContext);
        if (cipher == null)
            throw new Exception("No cipher to encrypt...Skip");

        return new CipherInputStream(inputStream, cipher);
    }

    /**
     * With no cipher this returns an empty array rather than the input.
     */
    byte[] encryptContent(byte[] data) throws Exception
    {
        Cipher cipher = getEncryptCipher(mContext);
        if(cipher != null)
            return cipher.doFinal(data);
        else
            return new byte[0];
    }

}
