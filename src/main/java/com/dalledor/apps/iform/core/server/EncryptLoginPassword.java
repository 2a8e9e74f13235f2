/*
 * Hashes login passwords with salted PBKDF2-HMAC-SHA1 into an "iterations:salt:hash" hex string,
 * and checks a candidate password against such a string. generateHashedPassword writes the format
 * that validatePassword splits and parses back, with toHex and fromHex as the matching converters.
 * A separate path RSA-encrypts text with a public key read from a bundled raw resource and returns
 * Base64 text, or null on any failure.
 */
package com.dalledor.apps.iform.core.server;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.xmlrpc.android.Base64;

public class EncryptLoginPassword {

    // New hashes only; validatePassword reads each stored hash's own count.
    private static final int HASH_ITERATIONS = 100000;

    private static byte[] fromHex(String hex)
    {
        // Each byte takes two hex digits, so "0aff" becomes {0x0a, (byte) 0xff}. An odd trailing
        // digit is dropped, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length ;i++)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }

    public static boolean validatePassword(String originalPassword, String storedPassword) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        // The stored string needs at least three colon-separated fields. Fewer throws
        // ArrayIndexOutOfBoundsException, and a non-numeric iteration count throws
        // NumberFormatException.
        String[] parts = storedPassword.split(":");
        int iterations = Integer.parseInt(parts[0]);
        byte[] salt = fromHex(parts[1]);
        byte[] hash = fromHex(parts[2]);

        // The derived key length is taken from the stored hash, so hashes made with a different
        // output size still compare byte for byte.
        PBEKeySpec spec = new PBEKeySpec(originalPassword.toCharArray(), salt, iterations, hash.length * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] testHash = skf.generateSecret(spec).getEncoded();

        // Every byte is compared and the differences are OR-ed together rather than returning at
        // the first mismatch, so the run time does not depend on where the bytes differ. A length
        // mismatch alone also makes diff non-zero.
        int diff = hash.length ^ testHash.length;
        for(int i = 0; i < hash.length && i < testHash.length; i++)
        {
            diff |= hash[i] ^ testHash[i];
        }
        return diff == 0;
    }

    public static String generateHashedPassword(String passwordToHash) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        char[] chars = passwordToHash.toCharArray();
        byte[] salt = getSalt();

        // This derives a 64-byte key, so the stored string holds 32 hex digits of salt and 128 of
        // hash, e.g. "100000:<32 hex>:<128 hex>".
        PBEKeySpec spec = new PBEKeySpec(chars, salt, HASH_ITERATIONS, 64 * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hash = skf.generateSecret(spec).getEncoded();
        return HASH_ITERATIONS + ":" + toHex(salt) + ":" + toHex(hash);
    }

    private static String toHex(byte[] array) {
        // BigInteger drops leading zero bytes, so the string is left-padded back to two digits per
        // byte. For example, {0x00, 0x0f} gives "f", a padding of 3, and the result "000f".
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        int paddingLength = (array.length * 2) - hex.length();
        if(paddingLength > 0)
        {
            return String.format("%0"  +paddingLength + "d", 0) + hex;
        }else{
            return hex;
        }
    }

    private static byte[] getSalt() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return salt;
    }

    /** Encrypt the given plaintext using RSA
     *
     * @param text The plaintext
     * @return the Base64 encoded ciphertext, or null if encryption fails
     */

    public static String rsaEncrypt(String text){
        BufferedReader br = null;
        try {
            // Lines before the BEGIN marker are skipped, and the trimmed lines up to the END
            // marker are joined into one string. That string is parsed as a hexadecimal modulus,
            // and any failure along the way is caught so the method returns null.
            br = new BufferedReader(new InputStreamReader(EMApplication.getInstance().getResources().openRawResource(R.raw.key)));
            String         line;
            StringBuffer   sb = new StringBuffer();

            while ((line = br.readLine()) != null) {
                if (line.indexOf("-----BEGIN PUBLIC KEY-----") != -1) {
                    while ((line = br.readLine()) != null) {
                        if (line.indexOf("-----END PUBLIC KEY") != -1)
                            break;
                        sb.append(line.trim());
                    }
                    break;
                }
            }
            String key = sb.toString();
            BigInteger modulus = new BigInteger(key, 16);
            BigInteger publicExponent = new BigInteger("010001", 16); //decimal: 65537
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            String cipherText = Base64.encodeBytes(cipher.doFinal(text.getBytes("UTF-8")));
            return cipherText;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally {
            if (br != null) {
                try { br.close(); } catch (Exception ignored) { }
            }
        }

    }
}
