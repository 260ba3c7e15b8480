/*
 * Checks that AESEncryptionEngine turns text into Base64 that decrypts back, whether the key is
 * given as a string or as bytes, and that bad ciphertext or a bad or null key raises
 * EncryptionException with a fixed message.
 */
package com.brisavio.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.brisavio.encryption.DefaultEncryptionEngine.EncryptionException;
import com.google.common.io.BaseEncoding;

import org.junit.Test;

public class AESEncryptionEngineTest {

    /**
     * A 16-character ASCII key is 16 bytes, the length an AES-128 key takes.
     */
    private final AESEncryptionEngine engine = new AESEncryptionEngine("0123456789abcdef");

    @Test
    public void encryptedTextIsBase64AndDecryptsBack() throws Exception {
        String encrypted = engine.encrypt("card 4111, CVV 123 – ü");
        assertNotEquals("card 4111, CVV 123 – ü", encrypted);
        // Decoding only checks the output is valid Base64; it throws if not.
        BaseEncoding.base64().decode(encrypted);
        assertEquals("card 4111, CVV 123 – ü", engine.decrypt(encrypted));
        // An engine built from the key's UTF-8 bytes decrypts what the string-key engine
        // encrypted, so both constructors give the same key.
        assertEquals("secret", new AESEncryptionEngine("0123456789abcdef".getBytes("UTF-8")).decrypt(engine.encrypt("secret")));
    }

    @Test
    public void badInputOrKeyGivesEncryptionException() {
        try {
            // A short Base64 input that is not valid ciphertext.
            engine.decrypt("AAAA");
            fail();
        } catch (EncryptionException expected) {
            assertEquals("AAAA can't be decrypted", expected.getMessage());
        }
        try {
            // A 9-character key is not a valid AES key length; a null key must fail the same way.
            new AESEncryptionEngine("short key").encrypt("data");
            fail();
        } catch (EncryptionException expected) {
            assertEquals("Data can't be encrypted.", expected.getMessage());
        }
        try {
            new AESEncryptionEngine((String) null).encrypt("data");
            fail("no key must not encrypt with a built-in one");
        } catch (EncryptionException expected) {
            assertEquals("Data can't be encrypted.", expected.getMessage());
        }
    }
}
