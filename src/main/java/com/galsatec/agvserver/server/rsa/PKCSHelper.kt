/*
 * Converts RSA keys between bare PKCS1 DER structures and their wrapped DER forms, using Bouncy
 * Castle ASN.1 classes. Public keys go to and from the X.509 SubjectPublicKeyInfo encoding, and
 * private keys to and from PKCS8 PrivateKeyInfo. Every function takes and returns raw DER bytes,
 * holds no state, and forms an inverse pair with its counterpart. Input that does not parse as the
 * expected structure raises an exception from the parser.
 */
package com.galsatec.agvserver.server.rsa

import java.security.KeyFactory
import java.security.spec.RSAPublicKeySpec

import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.pkcs.RSAPrivateKey
import org.bouncycastle.asn1.pkcs.RSAPublicKey
import org.bouncycastle.asn1.x509.AlgorithmIdentifier

object PKCSHelper {

    /**
     * PKCS1公钥转化为PKCS8公钥
     *
     * @param pkcs1PublicKeyByte PKCS1公钥字节数组
     * @return PKCS8公钥字节数组
     */
    fun formatPublicKeyPKCS1ToPKCS8(pkcs1PublicKeyByte: ByteArray): ByteArray {
        val rsaPub = RSAPublicKey.getInstance(pkcs1PublicKeyByte)
        val kf = KeyFactory.getInstance("RSA")
        // Only the modulus and exponent are carried over, and the JDK key's encoded form is the
        // X.509 SubjectPublicKeyInfo wrapping of them.
        val generatePublic = kf.generatePublic(RSAPublicKeySpec(rsaPub.modulus, rsaPub.publicExponent));
        return generatePublic.encoded;
    }

    /**
     * PKCS8公钥转化PKCS1公钥
     *
     * @param pkcs8PublicKeyByte PKCS8公钥字节数组
     * @return PKCS1公钥字节数组
     */
    fun formatPublicKeyPKCS8ToPKCS1(pkcs8PublicKeyByte: ByteArray): ByteArray {
        val publicKeyASN1Object = ASN1Sequence.getInstance(pkcs8PublicKeyByte)
        // SubjectPublicKeyInfo is a sequence of algorithm identifier then bit string, and the bit
        // string at index 1 holds the PKCS1 RSAPublicKey DER.
        val derBitStringASN1Encodable = publicKeyASN1Object.getObjectAt(1);
        val derBitStringObject = DERBitString.getInstance(derBitStringASN1Encodable)
        return derBitStringObject.bytes
    }

    /**
     * PKCS1私钥转化为PKCS8私钥
     *
     * @param pkcs1PrivateKeyByte PKCS1私钥字节数组
     * @return PKCS8私钥字节数组
     */
    fun formatPrivateKeyPKCS1ToPKCS8(pkcs1PrivateKeyByte: ByteArray): ByteArray {

        val algorithmIdentifier = AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption)
        // The bytes are parsed as a PKCS1 RSAPrivateKey first, so malformed input throws before
        // any wrapping happens.
        val privKeyInfo = PrivateKeyInfo(algorithmIdentifier, RSAPrivateKey.getInstance(pkcs1PrivateKeyByte))
        return privKeyInfo.encoded
    }

    /**
     * @param pksc8PrivateKeyByte PKCS8形式的私钥字节数组
     * @return PKCS1私钥字节数组
     */
    fun formatPrivateKeyPKCS8ToPKCS1(pksc8PrivateKeyByte: ByteArray): ByteArray {
        val pki = PrivateKeyInfo.getInstance(pksc8PrivateKeyByte)
        // parsePrivateKey unwraps the inner key structure, which is re-encoded as a bare PKCS1
        // RSAPrivateKey.
        return RSAPrivateKey.getInstance(pki.parsePrivateKey()).encoded
    }
}
