/*
 * Signs and verifies bytes with SHA256withRSA, decoding the key from Base64 text on every call.
 * sign256 takes a PKCS#8 private key and verify256 takes an X.509 public key. Signatures are
 * produced as plain Base64 and accepted through the MIME decoder.
 */
package com.briderel.payment.sdk.utils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA2（SHA256withRSA）签名工具
 * 私钥为 Base64 编码的 PKCS#8，公钥为 Base64 编码的 X.509，签名值为 Base64
 */
public class RSA2Util {

    private static final String ALGORITHM = "SHA256withRSA";

    /**
     * 签名
     */
    public static String sign256(byte[] data, String privateKeyContent) throws Exception {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // a key wrapped across lines still decodes.
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKeyContent)));
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(privateKey);
        signature.update(data);
        // The basic encoder produces a single line with no line breaks.
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * 验签
     */
    public static boolean verify256(byte[] data, String sign, String publicKeyContent) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKeyContent)));
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initVerify(publicKey);
        signature.update(data);
        // A well-formed signature that does not match returns false, while a malformed one can
        // throw a SignatureException instead.
        return signature.verify(Base64.getMimeDecoder().decode(sign));
    }
}
