// Stand-in for Groovy's MethodNode (org.codehaus.groovy:groovy, not brought in): an extension
// method found by a scan, by name.
package org.codehaus.groovy.ast;

public class MethodNode {
    private final String name;
    /** true when the method extends the receiver class statically */
    public final boolean staticExtension;

    public MethodNode(String name, boolean staticExtension) {
        this.name = name;
        this.staticExtension = staticExtension;
    }

    public String getName() {
        return name;
    }
}
