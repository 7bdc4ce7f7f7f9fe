// Stand-in for Groovy's MetaInfExtensionModule: a module described by a META-INF descriptor.
package org.codehaus.groovy.runtime.m12n;

import java.util.List;

public class MetaInfExtensionModule extends ExtensionModule {
    private final List<Class> instanceExtensionClasses;
    private final List<Class> staticExtensionClasses;

    public MetaInfExtensionModule(String name, String version, List<Class> instanceExtensionClasses, List<Class> staticExtensionClasses) {
        super(name, version);
        this.instanceExtensionClasses = instanceExtensionClasses;
        this.staticExtensionClasses = staticExtensionClasses;
    }

    public List<Class> getInstanceMethodsExtensionClasses() {
        return instanceExtensionClasses;
    }

    public List<Class> getStaticMethodsExtensionClasses() {
        return staticExtensionClasses;
    }
}
