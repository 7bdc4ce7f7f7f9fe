package crypto.keys;

/**
 * Defines the order in which signcryption operations are performed.
 */
public enum SigncryptionOrder {
    /**
     * Declaration order fixes each ordinal; reordering changes any ordinal-based value.
     */
    SIGN_AND_ENCRYPT,
    SIGN_THEN_ENCRYPT
}
