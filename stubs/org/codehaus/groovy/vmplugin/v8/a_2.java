// Stand-in for Groovy's IndyInterface.FallbackSupplier (obfuscated a_2): selects the target of a
// call site on a cache miss; a target that cannot be found cannot be kept.
package org.codehaus.groovy.vmplugin.v8;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class a_2 {
    private final Class receiver;
    private final String name;
    private final MethodType type;

    public a_2(Class receiver, String name, MethodType type) {
        this.receiver = receiver;
        this.name = name;
        this.type = type;
    }

    public e_2 a() {
        try {
            MethodHandle target = MethodHandles.publicLookup().findVirtual(receiver, name, type);
            return new e_2(target, true);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return new e_2(null, false);
        }
    }
}
