/*
 * RSA-encrypts Base64 input with a Base64 X.509 public key for JavaScript under the name "Crypto".
 * It splits the data into blocks small enough for PKCS#1 v1.5 padding and returns the concatenated
 * ciphertext as one Base64 string through the promise. Any failure in key parsing, decoding or
 * encryption rejects the promise with the exception.
 */
package com.belsator.ydb.crypto;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptoModule extends ReactContextBaseJavaModule {
    public CryptoModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public String getName() {
        return "Crypto";
    }

    @ReactMethod
    public void publicEncrypt(String publicKeyString, String data, ReadableMap opts, final Promise promise) {

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey pubKey = ((RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyString, Base64.DEFAULT))));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            byte[] inByteArr = Base64.decode(data, Base64.DEFAULT);

            int modulusSize = pubKey.getModulus().bitLength() / 8;
            // PKCS#1 v1.5 padding takes 11 bytes of each block, so a 2048-bit key (256-byte
            // modulus) carries at most 245 input bytes per block.
            int maxEncryptBlock = modulusSize - 11;

            int offSet = 0;
            int inputLen = inByteArr.length;
            byte[] cache;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // 对数据分段加密
            while (inputLen > offSet) {
                if (inputLen - offSet > maxEncryptBlock) {
                    cache = cipher.doFinal(inByteArr, offSet, maxEncryptBlock);
                } else {
                    cache = cipher.doFinal(inByteArr, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                offSet += maxEncryptBlock;
            }

            String encrypted = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

            promise.resolve(encrypted);

        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
