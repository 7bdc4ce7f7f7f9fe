package ble;

import com.brivono.fs.trframework.ConnectionStatus;

import java.util.Locale;

/**
 * The error of a GATT operation: a ConnectionStatus, with the GATT status and the method that
 * failed where one is known. Success is a null result, never an instance of this class.
 */
public class ActionResult {
    public final ConnectionStatus status;

    public final int gattStatus;

    public final String method;

    public ActionResult(ConnectionStatus status) {
        this(status, 0, null);
    }

    public ActionResult(ConnectionStatus status, int gattStatus, String method) {
        this.status = status;
        this.gattStatus = gattStatus;
        this.method = method;
    }

    public static ActionResult timeout() {
        return new ActionResult(ConnectionStatus.Timeout);
    }

    // Fired by watchdog timers, so it is the timeout under the name those callers use.
    public static ActionResult create() {
        return timeout();
    }

    public static ActionResult notConnected() {
        return new ActionResult(ConnectionStatus.NotConnected);
    }

    public static ActionResult operationFailed(String method) {
        return new ActionResult(ConnectionStatus.OperationFailed, 0, method);
    }

    /**
     * Status 0 (GATT_SUCCESS) gives null, which every consumer reads as success.
     */
    public static ActionResult fromStatus(int gattStatus, String method) {
        if (gattStatus == 0) {
            return null;
        }
        return new ActionResult(ConnectionStatus.OperationFailed, gattStatus, method);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s (status %d, %s)", status, gattStatus, method);
    }
}
