// Stand-in for Groovy's ExtensionModuleScanner: reads each extension-module descriptor a class
// loader offers and tells the listener of each module.
package org.codehaus.groovy.runtime.m12n;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class ExtensionModuleScanner {
    private static final String[] DESCRIPTORS = {
            "META-INF/groovy/org.codehaus.groovy.runtime.ExtensionModule",
            "META-INF/services/org.codehaus.groovy.runtime.ExtensionModule"};

    private final ExtensionModuleListener listener;
    private final ClassLoader classLoader;

    public ExtensionModuleScanner(ExtensionModuleListener listener, ClassLoader classLoader) {
        this.listener = listener;
        this.classLoader = classLoader;
    }

    public void scanClasspathModules() {
        for (String descriptor : DESCRIPTORS) {
            try {
                Enumeration<URL> resources = classLoader.getResources(descriptor);
                while (resources.hasMoreElements()) {
                    Properties properties = new Properties();
                    try (InputStream in = resources.nextElement().openStream()) {
                        properties.load(in);
                    }
                    listener.onModule(new MetaInfExtensionModule(properties.getProperty("moduleName"),
                            properties.getProperty("moduleVersion"),
                            load(properties.getProperty("extensionClasses")),
                            load(properties.getProperty("staticExtensionClasses"))));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + descriptor, e);
            }
        }
    }

    private List<Class> load(String names) {
        List<Class> classes = new ArrayList<>();
        if (names == null) {
            return classes;
        }
        for (String name : names.split("[,;]")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            try {
                classes.add(Class.forName(name.trim(), false, classLoader));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unable to load extension class " + name.trim(), e);
            }
        }
        return classes;
    }

    public interface ExtensionModuleListener {
        void onModule(ExtensionModule module);
    }
}
