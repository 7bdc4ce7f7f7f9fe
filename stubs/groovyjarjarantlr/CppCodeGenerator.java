// Stand-in for the ANTLR 2 CppCodeGenerator kept inside Groovy.
package groovyjarjarantlr;

import java.io.PrintWriter;

public class CppCodeGenerator extends CodeGenerator {
    public CppCodeGenerator(PrintWriter output) {
        super(output);
    }
}
