/*
 * Stand-in for the company's form server (not the real product): its RSA key pair. The private key
 * is stubs/server/keys/server_private_key.txt; keys/raw holds the public halves in the forms the
 * app's raw resources use (key, exzact_admin_public, exzact_main_public, exzact_license_public).
 */
package formserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

final class Keys {

    private static PrivateKey privateKey;
    private static String publicKeyBase64;

    private Keys() {
    }

    static synchronized void load(Path keyDir) throws Exception {
        String text = new String(Files.readAllBytes(keyDir.resolve("server_private_key.txt")), StandardCharsets.US_ASCII).trim();
        KeyFactory kf = KeyFactory.getInstance("RSA");
        privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        publicKeyBase64 = Base64.getEncoder().encodeToString(
                kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())).getEncoded());
    }

    static String publicKeyBase64() {
        return publicKeyBase64;
    }

    /** Decrypts a Base64 RSA/OAEP (SHA-1) text made with one of the public halves; null if it isn't one. */
    static String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
