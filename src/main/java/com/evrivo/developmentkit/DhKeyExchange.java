package com.evrivo.developmentkit;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Diffie-Hellman Key Exchange implementation.
 * <p>
 * <p>Example usage:</p>
 * <pre>
 * {@code
 * // Instantiate an empty KeyExchange object.
 * DhKeyExchange dh = new DhKeyExchange();
 *
 * // Calculate the public value to send to the other side. You must send this value.
 * byte[] myPublicValue = dh.generatePublicValue();
 *
 * // Deliver your own public value to the other side, retrieve the other side's public value.
 * byte[] otherSidesPublicValue = obtainPublicValueFromOtherSide(myPublicValue);
 *
 * // Compute the shared secret. The same secret should now be available on both devices.
 * byte[] sharedSecret = dh.computeSharedSecret(otherSidesPublicValue);
 * }
 * </pre>
 */
public final class DhKeyExchange {

    /**
     * Both are set by generatePublicValue. computeSharedSecret returns null until then.
     */
    public KeyPair keyPair;
    public KeyAgreement keyAgreement;

    /**
     * The prime modulus.
     */
    public static final byte[] PRIME = Util.hexToBytes("9E329176B700F096DB68C95CEB92F074B12F46D31590A7798729F687541320463CF1CE156D76FE379D5E546CF9F68E9292451F714E733FAA505D2D582400D9A7DD6F46F294B1EC25BD5ADD1DCA5090AA1CAC7ADE7B7F451191E06F6474C1F3FD4AC4BBF233F300848E023F71A7D91EBF96A33FB50C3F2F8B9D06810B8FEB3CC640126FAA54A6E1D1090A5E8F5C2915BCA756BA8E82177F5EEBD7672609DEE93F64B9AFC97FB8E597A95BC0F4E3D18882CD2A3E06AEBD12E108243AE3B61BDA32C2F1944BE4A3D1BA5DADB70DA79EE4D525568B2EF6411CCC6ECA8DA27949E2B4972D7CBD608042FD786398431244D865CD3E8EAD325768C71A7D08337F369F2B");

    /**
     * Signum 1 reads the bytes as unsigned, so a high first bit cannot make the modulus negative.
     */
    public final BigInteger prime = new BigInteger(1, PRIME);

    /**
     * 02
     */
    public final BigInteger generator = BigInteger.valueOf(2);

    /**
     * Size in bits of the private value.
     */
    public final int keySize = 256;

    /**
     * Step 1 of the DH Key Exchange.
     * Generates public value of this peer.
     * @return Generated public value or null if it could not be calculated.
     */

    public final byte[] generatePublicValue() {
        // Try to generate the public value
        try {
            // The third argument limits the private exponent to 256 bits instead of the full
            // modulus size.
            DHParameterSpec dhParamSpec = new DHParameterSpec(this.prime, this.generator, this.keySize);

            // Generate Diffie Hellman key pair
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DiffieHellman");
            keyPairGenerator.initialize(dhParamSpec);
            this.keyPair = keyPairGenerator.generateKeyPair();

            // Create diffie Hellman key agreement
            keyAgreement = KeyAgreement.getInstance("DiffieHellman");

            // Initialize the agreement with our private key
           final PublicKey publicKey = keyPair.getPublic();
           // The agreement holds this private key. A later call replaces both the key pair and the
           // agreement, and any peer value must then pair with the new public value.
           keyAgreement.init(keyPair.getPrivate());
            BigInteger y = ((DHPublicKey) publicKey).getY();
            // toByteArray uses two's complement, so the value may start with an extra zero byte.
            // The peer's value is read back as unsigned, so that byte does not change it.
            return y.toByteArray();
        } catch (Exception ignore) {
            // The following exceptions might be thrown during key generation
            // NoSuchAlgorithmException
            // NoSuchProviderException
            // InvalidAlgorithmParameterException
            // The following exceptions might be thrown during key agreement
            // NoSuchAlgorithmException
            // InvalidKeyException

            return null;
        }
    }

    /**
     * Step 2/3 of the DH Key Exchange.
     * Generates shared secret using own private value and other public value.
     * @param receivedPublic Public value of the other side.
     * @return Generated shared secret or null if it could not be calculated.
     */
   public final byte[] computeSharedSecret(byte[] receivedPublic) {
        byte[] result = null;

        if (null == keyAgreement) {
             return null;
        }

        if (receivedPublic != null) {
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("DiffieHellman");
                // Read as unsigned to match the possible leading zero byte that toByteArray
                // produces.
                BigInteger bigInteger = new BigInteger(1, receivedPublic);
                DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(bigInteger, this.prime, this.generator);
                PublicKey publicKey = keyFactory.generatePublic(dhPublicKeySpec);

                // true marks the last phase, because two-party DH needs only one. Any failure
                // here, including a rejected public value, leaves the result null.
                keyAgreement.doPhase(publicKey, true);
                // generateSecret returns the agreement to its initialised state, so another phase
                // can run with the same private key.
                result = keyAgreement.generateSecret();
            } catch (Exception ignored) {
            }
        }

        return result;
    }
}
