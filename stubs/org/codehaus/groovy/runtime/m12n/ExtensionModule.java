// Stand-in for Groovy's ExtensionModule: a named set of extension methods.
package org.codehaus.groovy.runtime.m12n;

public abstract class ExtensionModule {
    private final String name;
    private final String version;

    public ExtensionModule(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }
}
