/*
 * Every instance equals every other and all share one fixed hash, so in a hash map all instances
 * act as one key.
 */
package app.bridge;

public final class WildcardKey {

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WildcardKey;
    }

    @Override
    public int hashCode() {
        return 362565520;
    }
}
