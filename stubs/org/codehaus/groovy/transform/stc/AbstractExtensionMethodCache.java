// Stand-in for Groovy's AbstractExtensionMethodCache: collects the extension methods of scanned
// classes, keyed by the name of the class each one extends.
package org.codehaus.groovy.transform.stc;

import org.codehaus.groovy.ast.MethodNode;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractExtensionMethodCache {
    /** Lets a subclass add classes of its own to both scans. */
    public abstract void addAdditionalClassesToScan(Set<Class> instanceExtClasses, Set<Class> staticExtClasses);

    /** Each public static method with a receiver parameter is one extension method. */
    public void scan(Map methods, Iterable<Class> classes, boolean isStatic) {
        for (Class type : classes) {
            for (Method method : type.getDeclaredMethods()) {
                int modifiers = method.getModifiers();
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && method.getParameterCount() > 0) {
                    String receiver = method.getParameterTypes()[0].getName();
                    List list = (List) methods.get(receiver);
                    if (list == null) {
                        list = new ArrayList();
                        methods.put(receiver, list);
                    }
                    list.add(new MethodNode(method.getName(), isStatic));
                }
            }
        }
    }
}
