package com.brivono.fs.trframework;

import androidx.constraintlayout.solver.widgets.analyzer.b_2;

/**
 * The ten kinds of device operation, kept as the ints 1..10 (FrameworkErrorMaps numbers them).
 */
public final class OperationKind {
    public static int[] values() {
        return b_2.e(10);
    }
}
