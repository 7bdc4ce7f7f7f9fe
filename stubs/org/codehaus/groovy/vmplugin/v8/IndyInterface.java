// Stand-in for Groovy's IndyInterface: the call-site flag and the shared "no target" wrapper.
package org.codehaus.groovy.vmplugin.v8;

public class IndyInterface {
    public static final int SAFE_NAVIGATION = 1;
    public static final MethodHandleWrapper NULL_METHOD_HANDLE_WRAPPER = new MethodHandleWrapper(null, false);
}
