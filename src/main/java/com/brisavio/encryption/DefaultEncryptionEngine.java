/*
 * Encrypts and decrypts strings with a javax.crypto cipher, building the key from the stored raw
 * bytes on each call. Encryption turns text into UTF-8 bytes, runs the cipher, then encodes the
 * result as standard Base64. Decryption reverses these steps. Any failure along the way surfaces
 * as the nested checked exception.
 */
package com.brisavio.encryption;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DefaultEncryptionEngine implements IEncryptionEngine {

  /**
   * Used both as the SecretKeySpec algorithm and as the Cipher transformation, so it must be valid
   * for both, e.g. "AES" with a 16-byte key.
   */
  private String ALGO;
  private byte[] keyValue;

  public DefaultEncryptionEngine(String algo, String keyValue) {
    // A null key string stays null, so the problem shows up only on first use, as an
    // EncryptionException.
    this(algo, keyValue == null ? null : keyValue.getBytes(StandardCharsets.UTF_8));
  }

  public DefaultEncryptionEngine(String algo, byte[] keyValue) {
    ALGO = algo;
    this.keyValue = keyValue;
  }

  @Override
  public String encrypt(String data) throws EncryptionException {
    byte[] encVal;
    try {
      Key key = generateKey();
      Cipher cipher = Cipher.getInstance(ALGO);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      encVal = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ex) {
      throw new EncryptionException("Data can't be encrypted.");
    }
    return BaseEncoding.base64().encode(encVal);
  }

  @Override
  public String decrypt(String encryptedData) throws EncryptionException {
    byte[] decValue;
    try {
      Key key = generateKey();
      Cipher cipher = Cipher.getInstance(ALGO);
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] decodedValue = BaseEncoding.base64().decode(encryptedData);
      decValue = cipher.doFinal(decodedValue);
    } catch (Exception ex) {
      throw new EncryptionException(encryptedData + " can't be decrypted");
    }
    return new String(decValue, StandardCharsets.UTF_8);
  }

  private Key generateKey() throws Exception {
    return new SecretKeySpec(keyValue, ALGO);
  }

  public static class EncryptionException extends Exception {

    public EncryptionException(String msg) {
      super(msg);
    }
  }

}
