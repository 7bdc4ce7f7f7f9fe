// Stand-in for the ANTLR 2 CSharpCodeGenerator kept inside Groovy.
package groovyjarjarantlr;

import java.io.PrintWriter;

public class CSharpCodeGenerator extends CodeGenerator {
    public CSharpCodeGenerator(PrintWriter output) {
        super(output);
    }
}
