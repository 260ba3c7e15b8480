/*
 * Contract for turning a string into encrypted text and back, failing with EncryptionException.
 */
package com.brisavio.encryption;

public interface IEncryptionEngine {

  String encrypt(String data) throws DefaultEncryptionEngine.EncryptionException;

  String decrypt(String encryptedData) throws DefaultEncryptionEngine.EncryptionException;

}
