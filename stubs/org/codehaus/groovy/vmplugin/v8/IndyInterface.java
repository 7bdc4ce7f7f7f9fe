// Stand-in for Groovy's IndyInterface: the call-site flag and the shared "no target" wrapper.
package org.codehaus.groovy.vmplugin.v8;

public class IndyInterface {
    public static final int SAFE_NAVIGATION = 1;
    /** NULL_METHOD_HANDLE_WRAPPER */
    public static final e_2 c = new e_2(null, false);
}
