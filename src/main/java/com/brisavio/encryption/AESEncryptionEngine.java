/*
 * Fixes the algorithm of DefaultEncryptionEngine to AES, taking the key as a string or as raw
 * bytes.
 */
package com.brisavio.encryption;

public class AESEncryptionEngine extends DefaultEncryptionEngine {

  public static final String AES_ALGO = "AES";

  public AESEncryptionEngine(String aesKey) {
    super(AES_ALGO, aesKey);
  }

  public AESEncryptionEngine(byte[] keyValue) {
    super(AES_ALGO, keyValue);
  }

}
