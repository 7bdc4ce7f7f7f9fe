package com.brivono.fs.trframework;

import org.codehaus.groovy.transform.stc.k_2;

/**
 * Declares no members; all behaviour comes from k_2.
 */
public abstract class BaseRequest extends k_2 {

}
