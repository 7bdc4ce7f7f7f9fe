// Stand-in for the ANTLR 2 Grammar kept inside Groovy: only the generated class name.
package groovyjarjarantlr;

public class Grammar {
    protected final String className;

    public Grammar(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
