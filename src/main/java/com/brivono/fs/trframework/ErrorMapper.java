/*
 * Turns a failed request into a TRError and hands errors to delegates. With no held exception,
 * mapException reports a response that lacked the expected JSON error body. A socket timeout
 * becomes a timeout error, unknown-host, socket and SSL failures become network errors, and
 * anything else is wrapped with its exception. notifyError calls a non-null delegate and swallows
 * anything it throws.
 */
package com.brivono.fs.trframework;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public abstract class ErrorMapper {
    /**
     * The JSON object parameter is not read.
     */
    public static TRError mapException(JSONObject jSONObject, ExceptionHolder exceptionHolder) {
        try {
            Exception exc = exceptionHolder.error;
            if (exc == null) {
                return TRError.fromResponse("Expected a JSON error body", exceptionHolder, null);
            }
            if (exc instanceof SocketTimeoutException) {
                return TRError.timeout(exceptionHolder);
            }
            if (exc instanceof UnknownHostException || exc instanceof SocketException || exc instanceof SSLException) {
                return TRError.networkError(exceptionHolder);
            }
            return TRError.fromResponse("Caught an exception", exceptionHolder, exc);
        } catch (Exception e) {
            return new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
        }
    }

    public static void failUnknown(TRFramework.TRErrorDelegate tRErrorDelegate) {
        try {
            throw null;
        } catch (Exception e) {
            int level = LogSettings.level;
            notifyError(new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e), tRErrorDelegate);
        }
    }

    public static void notifyError(TRError tRError, TRFramework.TRErrorDelegate tRErrorDelegate) {
        if (tRErrorDelegate != null) {
            try {
                tRErrorDelegate.onComplete(tRError);
            } catch (Exception unused) {
                int level = LogSettings.level;
            }
        }
    }
}
