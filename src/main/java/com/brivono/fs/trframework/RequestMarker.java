/*
 * Empty marker type; kind-2 results cast such targets to DeviceOperationCallback.
 */
package com.brivono.fs.trframework;

public interface RequestMarker {
}
