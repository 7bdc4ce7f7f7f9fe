package com.brivono.fs.trframework;

import helpers.AppHelper;

/**
 * Declares no members; all behaviour comes from AppHelper.
 */
public abstract class BaseRequest extends AppHelper {

}
