/*
 * Three constants, with no fields or methods, naming ways to combine decryption and verification.
 */
package crypto.keys;

public enum VerifyOrder {
    DECRYPT_AND_VERIFY,
    DECRYPT_THEN_VERIFY,
    ANY
}
