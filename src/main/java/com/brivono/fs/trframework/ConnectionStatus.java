/*
 * Six outcomes that connection attempts and device operations can report.
 */
package com.brivono.fs.trframework;

public enum ConnectionStatus {
    Timeout,
    NotConnected,
    OperationFailed,
    ConnectionFailed,
    Disconnected,
    InvalidParam
}
