/*
 * Declares byte-array encryption and decryption that use a string key.
 */
package com.meldevik.utils;

/**
 * 加密解密接口
 */
public interface EncryptProvider {
    public byte[] encrypt(byte[] data, String key);
    public byte[] decrypt(byte[] data, String key);
}
