package com.brivono.fs.trframework;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Error tables, status codes to TRError, and delivery to error delegates. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDeliveryTest {

    static final class Recorder implements TRFramework.TRErrorDelegate {
        final ArrayList<TRError> errors = new ArrayList<>();
        Looper looper;

        @Override
        public void onComplete(TRError error) {
            errors.add(error);
            looper = Looper.myLooper();
        }
    }

    static final TRFramework.TRErrorDelegate THROWING = error -> {
        throw new IllegalStateException("delegate failure");
    };

    @Test
    public void failedTaskReachesTheDelegateOnTheMainThread() throws Exception {
        Recorder recorder = new Recorder();
        ErrorTask task = new ErrorTask(new TRFramework()) {
            @Override
            public TRError perform() {
                throw new IllegalArgumentException("bad input");
            }
        };
        task.execute(new TRFramework.TRErrorDelegate[] {recorder});
        for (int i = 0; i < 200 && recorder.errors.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1, recorder.errors.size());
        assertEquals(TRFrameworkError.TRFrameworkErrorUndefined, recorder.errors.get(0).error);
        assertTrue(recorder.errors.get(0).cause instanceof IllegalArgumentException);
        assertSame(getMainLooper(), recorder.looper);
    }

    @Test
    public void longTaskGivenItsDelegateAsTheArgumentReportsToIt() throws Exception {
        ArrayList<TRError> errors = new ArrayList<>();
        new DefaultOperation().execute((TRFramework.TRLongDelegate) (value, error) -> errors.add(error));
        for (int i = 0; i < 200 && errors.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1, errors.size());
        assertEquals(TRFrameworkError.TRFrameworkErrorUndefined, errors.get(0).error);
    }

    @Test
    public void statusCodesAndDeviceStatesBecomeErrors() {
        assertEquals(TRFrameworkError.TRFrameworkErrorUndefinedDeviceFailure, new TRError(36864 + 5).error);
        assertEquals(TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure, new TRError(39476).error);
        assertEquals(39476, new TRError(39476).code);
        assertEquals(TRFrameworkError.TRFrameworkErrorUndefined, new TRError(7).error);

        assertEquals(TRFrameworkError.TRFrameworkErrorUndefined, TRError.fromState(null).error);
        DeviceState state = new DeviceState();
        assertNull(TRError.fromState(state));
        state.exitCode = 39426;
        assertEquals(39426, TRError.fromState(state).code);
        state.error = TRError.withMessage("openDevice", "busy");
        assertSame(state.error, TRError.fromState(state));
    }

    static TRError mapped(Exception e) {
        ExceptionHolder holder = new ExceptionHolder();
        holder.error = e;
        return ErrorMapper.mapException(null, holder);
    }

    @Test
    public void exceptionsAreClassedAsTimeoutNetworkOrOther() {
        assertEquals(TRFrameworkError.TRFrameworkErrorServerTimeout, mapped(new SocketTimeoutException()).error);
        assertEquals(TRFrameworkError.TRFrameworkErrorSyncFailure, mapped(new UnknownHostException()).error);
        assertEquals(TRFrameworkError.TRFrameworkErrorSyncFailure, mapped(new SSLException("handshake")).error);
        IOException other = new IOException("disk");
        TRError error = mapped(other);
        assertEquals(TRFrameworkError.TRFrameworkErrorUndefined, error.error);
        assertSame(other, error.cause);
        assertEquals("Expected a JSON error body", mapped(null).message);
    }

    @Test
    public void errorTablesNumberEveryMappedConstant() {
        int[] map = TRFrameworkErrorMap.ordinals;
        assertEquals(TRFrameworkError.values().length, map.length);
        assertEquals(1, map[TRFrameworkError.TRFrameworkErrorApiNotInitialized.ordinal()]);
        assertEquals(32, map[TRFrameworkError.TRFrameworkErrorUndefined.ordinal()]);
        assertEquals(38, map[TRFrameworkError.TRFrameworkErrorAccessHourRestriction.ordinal()]);
        assertEquals(0, map[TRFrameworkError.TRFrameworkErrorPostFlashDiscoveryFailed.ordinal()]);
        boolean[] seen = new boolean[39];
        for (int n : map) {
            seen[n] = true;
        }
        for (int n = 1; n <= 38; n++) {
            assertTrue("case " + n, seen[n]);
        }
        assertEquals(1, FrameworkErrorMaps.frameworkErrorSwitch[TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure.ordinal()]);
        assertEquals(10, FrameworkErrorMaps.operationKindSwitch.length);
        assertEquals(4, FeatureSwitchMap.ordinals[TRFeature.BinaryFirmwareSets.ordinal()]);
    }

    @Test
    public void mainThreadDeliveryWaitsForTheLooperAndSwallowsDelegateFailures() {
        Recorder recorder = new Recorder();
        TRError error = new TRError(TRFrameworkError.TRFrameworkErrorBTLEOff);
        TRFramework.TRErrorDelegate.safeInvokeOnMainThread(recorder, error);
        TRFramework.TRErrorDelegate.safeInvokeOnMainThread(THROWING, error);
        TRFramework.TRErrorDelegate.safeInvokeOnMainThread(null, error);
        assertTrue(recorder.errors.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, recorder.errors.size());
        assertSame(error, recorder.errors.get(0));

        // direct forms: a throwing or null delegate never reaches the caller
        TRFramework.TRErrorDelegate.safeInvoke(THROWING, error);
        new ErrorDispatchTask(new TRFramework(), error, THROWING).run();
        new ErrorDispatchTask(new TRFramework(), error, null).run();
        new ErrorDispatchTask(new TRFramework(), error, recorder).run();
        assertEquals(2, recorder.errors.size());
    }

    @Test
    public void statusReportGoesToThePendingRequestOnce() {
        Recorder recorder = new Recorder();
        TRFramework framework = new TRFramework();
        framework.pendingDelegate = recorder;
        framework.reportError(39476);
        framework.reportError(39476);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, recorder.errors.size());
        assertEquals(TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure, recorder.errors.get(0).error);
    }

    @Test
    public void unknownFailureIsReportedAsUndefined() {
        Recorder recorder = new Recorder();
        ErrorMapper.failUnknown(recorder);
        ErrorMapper.failUnknown(THROWING);
        assertEquals(TRFrameworkError.TRFrameworkErrorUndefined, recorder.errors.get(0).error);
    }
}
