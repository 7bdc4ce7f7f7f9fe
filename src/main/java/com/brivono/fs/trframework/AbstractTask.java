/*
 * Empty abstract base class that declares no members and no behavior.
 */
package com.brivono.fs.trframework;

public abstract class AbstractTask {
}
