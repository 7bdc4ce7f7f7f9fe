// Stand-in for Groovy's IndyInterface.FallbackSupplier (a nested class there): selects the target
// of a call site on a cache miss; a target that cannot be found cannot be kept.
package org.codehaus.groovy.vmplugin.v8;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class FallbackSupplier {
    private final Class receiver;
    private final String name;
    private final MethodType type;

    public FallbackSupplier(Class receiver, String name, MethodType type) {
        this.receiver = receiver;
        this.name = name;
        this.type = type;
    }

    public MethodHandleWrapper get() {
        try {
            MethodHandle target = MethodHandles.publicLookup().findVirtual(receiver, name, type);
            return new MethodHandleWrapper(target, true);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return new MethodHandleWrapper(null, false);
        }
    }
}
