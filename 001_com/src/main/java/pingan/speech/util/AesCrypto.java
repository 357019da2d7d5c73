/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the caller's key
 * and a fixed IV taken from ips, and carries the ciphertext as Base64 text.
 */
package pingan.speech.util;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private static final String AES = "AES";
    private static final String AES_MODE = "AES/CBC/PKCS5Padding";
    private static final String ips = "1269571569321021";


    //加密
    public static String encrypt(String data, String securitykey) {
        if (data == null || data.equals("")) {
            // Null or empty input is returned unchanged, so an empty string never becomes
            // ciphertext.
            return data;
        }

        String result = null;
        try {
            IvParameterSpec zeroIv = new IvParameterSpec(ips.getBytes());
            // The key's bytes in the platform charset must number 16, 24 or 32; any other length
            // makes init throw, which ends in a null result.
            SecretKeySpec key = new SecretKeySpec(securitykey.getBytes(), AES);
            Cipher cipher = Cipher.getInstance(AES_MODE);//"算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);

            //将密文编码为字符串
            byte[] encryptedData = cipher.doFinal(data.getBytes("utf-8"));
            result = Base64Codec.encode(encryptedData);
        } catch (Exception e) {
            // Every failure is logged and leaves result null, so callers must check for null.
            PALogUtil.e("***", Log.getStackTraceString(e));
        }
        return result;
    }

    //解密
    public static String decrypt(String encrypted, String securitykey) {

        if (encrypted == null || encrypted.equals("")) {
            return encrypted;
        }
        String result = null;
        try {
            byte[] data = Base64Codec.decode(encrypted);
            IvParameterSpec zeroIv = new IvParameterSpec(ips.getBytes());
            SecretKeySpec key = new SecretKeySpec(securitykey.getBytes(), AES);
            Cipher cipher = Cipher.getInstance(AES_MODE);
            // Decryption needs the same key that encrypted the text.
            cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);

            // A wrong key or altered text usually fails the padding check here and yields null.
            byte[] decryptedData = cipher.doFinal(data);
            result = new String(decryptedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            PALogUtil.e("***", Log.getStackTraceString(e));
        }
        return result;
    }

}
