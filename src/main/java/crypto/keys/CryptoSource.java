package crypto.keys;

/** Marks what a signcryption step reads its key or data from. */
public interface CryptoSource {
}
