// Stand-in for the ANTLR 2 ANTLRHashString kept inside Groovy: a string used as a literals-table key.
package groovyjarjarantlr;

public class ANTLRHashString {
    private final String text;

    public ANTLRHashString(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ANTLRHashString && text.equals(((ANTLRHashString) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
