package app.bridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.brivono.fs.trframework.AdvertisementPacket;
import com.brivono.fs.trframework.BleDeviceSession;
import com.brivono.fs.trframework.BrokerSession;
import com.brivono.fs.trframework.ConnectionStatistics;
import com.brivono.fs.trframework.DKPrimaryOpenResponse;
import com.brivono.fs.trframework.DeviceState;
import com.brivono.fs.trframework.OperationRegistry;
import com.brivono.fs.trframework.SessionStepDelegate;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TRError;
import com.brivono.fs.trframework.TRFramework;
import com.brivono.fs.trframework.TimerCallback;
import com.brivono.fs.trframework.UuidUtils;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.runtime.memoize.EvictableCache;
import org.codehaus.groovy.transform.stc.AbstractExtensionMethodCache;
import org.codehaus.groovy.vmplugin.v8.IndyInterface;
import org.codehaus.groovy.vmplugin.v8.FallbackSupplier;
import org.codehaus.groovy.vmplugin.v8.MethodHandleWrapper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackAdapterTest {
    private final List<Object> seen = new ArrayList<>();

    // Extension classes named by the test descriptors under src/test/resources/META-INF.
    public static class TextExtensions {
        public static String shout(String self) { return self.toUpperCase(); }
        public static String helper() { return ""; }
    }

    public static class MathExtensions {
        public static int twice(Integer self) { return self * 2; }
    }

    public static class LegacyExtensions {
        public static String whisper(String self) { return self.toLowerCase(); }
    }

    static class MapCache extends HashMap implements EvictableCache {
    }

    @After
    public void clearRegistry() {
        OperationRegistry.operations.clear();
        UuidUtils.peripheralCache.clear();
    }

    @Test
    public void cacheActionsByKind() {
        MapCache cache = new MapCache();
        cache.put("k", "v");
        assertEquals("v", new CallbackAdapter("k", 0).doWith(cache));
        assertEquals(true, new CallbackAdapter("v", 5).doWith(cache));
        assertEquals(false, new CallbackAdapter("v", 6).doWith(cache));
        assertEquals("v", new CallbackAdapter("k", 4).doWith(cache));
        assertEquals(false, new CallbackAdapter("k", 3).doWith(cache));
        assertNull(new CallbackAdapter("k", -1).doWith(cache));
    }

    @Test
    public void buildsTheExtensionMethodMapOfAClassLoader() {
        List<Set<Class>> scanned = new ArrayList<>();
        AbstractExtensionMethodCache cache = new AbstractExtensionMethodCache() {
            @Override
            public void addAdditionalClassesToScan(Set<Class> instanceExtClasses, Set<Class> staticExtClasses) {
                scanned.add(instanceExtClasses);
                scanned.add(staticExtClasses);
            }
        };
        Map<ClassLoader, Object> memo = new HashMap<>();
        Map methods = (Map) memo.computeIfAbsent(getClass().getClassLoader(),
                new FunctionAdapter(new CallbackAdapter(cache, 14), 0));

        // The later module of the same name (the legacy descriptor) is dropped.
        assertEquals(Set.of(TextExtensions.class), scanned.get(0));
        assertEquals(Set.of(MathExtensions.class), scanned.get(1));
        List strings = (List) methods.get("java.lang.String");
        assertEquals(1, strings.size());
        assertEquals("shout", ((MethodNode) strings.get(0)).getName());
        assertTrue(((MethodNode) ((List) methods.get("java.lang.Integer")).get(0)).staticExtension);
        try {
            strings.clear();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void indyCacheMissKeepsOnlyATargetItCanSet() {
        Object found = new CallbackAdapter(new FallbackSupplier(String.class, "length", MethodType.methodType(int.class)), 99).provide("length");
        assertTrue(((MethodHandleWrapper) found).canSetTarget);
        Object missing = new CallbackAdapter(new FallbackSupplier(String.class, "nothing", MethodType.methodType(int.class)), 99).provide("nothing");
        assertSame(IndyInterface.NULL_METHOD_HANDLE_WRAPPER, missing);
    }

    @Test
    public void constantsBecomeTheMethodName() {
        CallbackAdapter rewrite = new CallbackAdapter(new MethodNode("open", false), 0);
        assertEquals("open", ((ConstantExpression) rewrite.transform(new ConstantExpression(1))).getValue());
        Expression other = new Expression() { };
        assertSame(other, rewrite.transform(other));
    }

    private static BrokerSession session() {
        BrokerSession session = new BrokerSession(new AdvertisementPacket());
        session.deviceState = new DeviceState();
        session.deviceState.metrics = new ConnectionStatistics();
        return session;
    }

    @Test
    public void connectCompletedRegistersTheSessionAndHandsItOnce() {
        BrokerSession session = session();
        session.acceptor = seen::add;
        CallbackAdapter connected = new CallbackAdapter(session, 0);
        connected.onComplete();
        connected.onComplete();
        assertEquals(List.of(session), seen);
        assertEquals(5, session.state);
        assertSame(session, OperationRegistry.operations.get(session.packet.getIdentifier()));
    }

    @Test
    public void sessionAcceptorRunsTheStepWithATimerCallback() {
        BrokerSession session = session();
        SessionStepDelegate step = (s, callback) -> seen.add(callback);
        new CallbackAdapter(step, 1).accept(session);
        TimerCallback callback = (TimerCallback) seen.get(0);
        assertSame(session, callback.owner);
        assertEquals(10, callback.mode);
    }

    @Test
    public void timeStepRecordsTheBrokerTimeAndFinishesTheStep() {
        BrokerSession session = session();
        session.deviceState.exitCode = -1;
        new CallbackAdapter(5000L, 3).onStep(session, new TimerCallback(session, 4));
        assertEquals(5000L, session.device.timestamp);
        assertEquals(0, session.deviceState.exitCode);
    }

    @Test
    public void powerCycleAuditProgressAndPrimaryOpenReachTheirDelegates() {
        new CallbackAdapter((com.brivono.fs.trframework.DKBoolDelegate) seen::add, 0).onBluetoothPoweredCycled(true);
        new CallbackAdapter((TRFramework.DKReadAuditLogProgressDelegate) seen::add, 0).onTotalAuditLogReadChanged(12);
        assertTrue(seen.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(true, 12), seen);

        TRDevice device = new TRDevice();
        TRError error = new TRError(7);
        TRFramework.TRDeviceActionDelegate actions = (d, ok, e) -> {
            seen.add(ok);
            seen.add(e);
        };
        new CallbackAdapter(actions, 0).onComplete(new DKPrimaryOpenResponse(null, device, error));
        new CallbackAdapter(actions, 0).onComplete(new DKPrimaryOpenResponse(null, device, null));
        assertEquals(List.of(true, 12, false, error, true), seen.subList(0, 5));
    }

    @Test
    public void timerFiresThePendingCallbackOnce() {
        AdvertisementPacket peripheral = new AdvertisementPacket();
        BleDeviceSession gatt = new BleDeviceSession(peripheral);
        gatt.pendingCallback = (g, result) -> {
            seen.add(g);
            seen.add(result);
        };
        CallbackAdapter timer = new CallbackAdapter(gatt, 0);
        timer.onTimer(null, null);
        timer.onTimer(null, null);
        assertEquals(2, seen.size());
        assertSame(peripheral, seen.get(0));
        assertFalse(seen.get(1) == null);
    }
}
