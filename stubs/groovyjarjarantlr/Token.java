// Stand-in for the ANTLR 2 Token kept inside Groovy (groovyjarjarantlr, not brought in).
package groovyjarjarantlr;

public class Token {
    private final int type;
    private final String text;

    public Token(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
