/*
 * Checks the crypto module's public-key encryption. A 300-byte input encrypted with a fresh RSA
 * public key must come back as separate 128-byte PKCS#1 blocks that decrypt, in order, to the
 * input. A key string that cannot be used must reject the promise with a throwable.
 */
package com.belsator.ydb.crypto;

import static org.junit.Assert.*;

import android.util.Base64;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.JavaOnlyMap;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoModuleTest {
    private final CryptoModule module = ReactTestSupport.module(
            ReactTestSupport.reactContext(RuntimeEnvironment.getApplication(), new ReactTestSupport.Events()), "Crypto");

    @Test
    public void encryptsBlockWiseForThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte ciphertext blocks, and PKCS#1 v1.5 padding takes 11 bytes,
        // leaving at most 117 bytes of plaintext per block.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        byte[] input = new byte[300];   // three blocks of at most 117 bytes
        for (int i = 0; i < input.length; i++) input[i] = (byte) i;

        TestPromise promise = new TestPromise();
        module.publicEncrypt(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT),
                Base64.encodeToString(input, Base64.DEFAULT), new JavaOnlyMap(), promise);
        byte[] encrypted = Base64.decode((String) promise.value, Base64.DEFAULT);
        // The 300 bytes split as 117 + 117 + 66, which is three blocks, and each becomes 128
        // bytes: 384 in all.
        assertEquals(3 * 128, encrypted.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each block is decrypted on its own, which works only if every chunk was encrypted as a
        // separate operation.
        for (int offset = 0; offset < encrypted.length; offset += 128) {
            out.write(cipher.doFinal(encrypted, offset, 128));
        }
        assertTrue(Arrays.equals(input, out.toByteArray()));
    }

    @Test
    public void aBadKeyRejects() {
        TestPromise promise = new TestPromise();
        // The first argument is not a usable encoded public key, so the call must reject instead
        // of resolving.
        module.publicEncrypt("bm90IGEga2V5", "aGVsbG8=", new JavaOnlyMap(), promise);
        assertFalse(promise.resolved);
        assertNotNull(promise.rejectThrowable);
    }
}
