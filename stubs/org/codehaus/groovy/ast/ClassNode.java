// Stand-in for Groovy's ClassNode: a class as the compiler sees it, by name.
package org.codehaus.groovy.ast;

public class ClassNode {
    private final String name;

    public ClassNode(Class type) {
        this.name = type.getName();
    }

    public String getName() {
        return name;
    }
}
