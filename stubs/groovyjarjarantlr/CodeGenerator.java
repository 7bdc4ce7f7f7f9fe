// Stand-in for the ANTLR 2 CodeGenerator kept inside Groovy: writes indented lines of generated code.
package groovyjarjarantlr;

import java.io.PrintWriter;

public class CodeGenerator {
    protected final PrintWriter currentOutput;
    protected int tabs;

    public CodeGenerator(PrintWriter output) {
        this.currentOutput = output;
    }

    public void println(String line) {
        for (int i = 0; i < tabs; i++) {
            currentOutput.print('\t');
        }
        currentOutput.println(line);
    }
}
