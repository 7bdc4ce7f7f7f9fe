/*
 * Receives a component version together with an int that gives its component type.
 */
package com.brivono.fs.trframework;

public interface VersionCallback
{
    void onVersion(final TRComponentVersion version, final int componentType);
}
