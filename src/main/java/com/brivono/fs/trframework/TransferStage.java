/*
 * Names transfer stages, plus the timing metrics and progress reported during a transfer.
 */
package com.brivono.fs.trframework;

public enum TransferStage {
    image,
    state,
    transmitTimeMetric,
    rebootTimeMetric,
    verifyTimeMetric,
    totalTimeMetric,
    transmitProgress
}
