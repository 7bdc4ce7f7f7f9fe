/*
 * Task that passes null to its DelegateTask superclass.
 */
package com.brivono.fs.trframework;

public final class DefaultOperation extends DelegateTask {
    protected DefaultOperation() {
        super(null);
    }
}
