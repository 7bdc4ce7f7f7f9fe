/*
 * Routes many unrelated callback interfaces through one class. Each instance holds a target object
 * and a kind number, and each interface method casts the target to the type it needs; accept,
 * doWith, onStep and provide also switch on kind. Calling a method whose cast does not fit the
 * target throws ClassCastException, so an instance is usable only for the interfaces its target
 * matches. onComplete finishes a broker session's connect: it cancels the watchdog and publishes
 * the session in OperationRegistry.operations before handing it to a one-shot acceptor. provide
 * kind 14 builds a kind-15 adapter over a fresh list, and that adapter's onModule fills the list
 * while the classpath is scanned.
 */
package app.bridge;

import com.evrivo.developmentkit.CommonUtils;
import com.brivono.fs.trframework.DKBoolDelegate;
import com.brivono.fs.trframework.DKOperationRequest;
import com.brivono.fs.trframework.DKPrimaryOpenResponse;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TRError;
import com.brivono.fs.trframework.TRFramework;
import com.brivono.fs.trframework.TRHostSession;
import com.brivono.fs.trframework.UUBluetoothPowerManager;
import com.brivono.fs.trframework.UUTimer;
import com.brivono.fs.trframework.AuditLogListener;
import com.brivono.fs.trframework.PacketBuilder;
import com.brivono.fs.trframework.OperationRegistry;
import com.brivono.fs.trframework.BrokerSession;
import com.brivono.fs.trframework.TimerCallback;
import com.brivono.fs.trframework.LogSettings;
import com.brivono.fs.trframework.OperationCallback;
import com.brivono.fs.trframework.OperationContext;
import com.brivono.fs.trframework.SessionStepDelegate;
import com.brivono.fs.trframework.ResultCallback;
import com.brivono.fs.trframework.TimerEntry;
import com.brivono.fs.trframework.SessionAcceptor;
import com.brivono.fs.trframework.GattResultListener;
import com.brivono.fs.trframework.BleDeviceSession;

import ble.ActionResult;

import callbacks.BoolDelegateCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.ExpressionTransformer;
import org.codehaus.groovy.classgen.asm.InvocationWriter;
import org.codehaus.groovy.classgen.asm.MethodCallerMultiAdapter;
import org.codehaus.groovy.runtime.m12n.ExtensionModule;
import org.codehaus.groovy.runtime.m12n.ExtensionModuleScanner;
import org.codehaus.groovy.runtime.m12n.MetaInfExtensionModule;
import org.codehaus.groovy.runtime.memoize.EvictableCache;
import org.codehaus.groovy.runtime.memoize.MemoizeCache;
import org.codehaus.groovy.transform.stc.AbstractExtensionMethodCache;
import org.codehaus.groovy.vmplugin.v8.IndyInterface;

public final class CallbackAdapter
        implements EvictableCache.Action, SessionAcceptor, ResultCallback,
        SessionStepDelegate,
        AuditLogListener, UUBluetoothPowerManager.PowerCycleDelegate,
        TRFramework.DKPrimaryOpenDelegate, UUTimer.TimerDelegate,
        ExpressionTransformer, MemoizeCache.ValueProvider,
        ExtensionModuleScanner.ExtensionModuleListener {
    /**
     * Picks the branch in the switching methods. A value that no case names falls to that method's
     * default, so kind 9 in doWith behaves like kind 0.
     */
    public final int kind;
    /**
     * Never reassigned after construction. Its expected type depends on the method called: a
     * BrokerSession for onComplete(), a byte array or a Long for onStep, a List for onModule.
     */
    public final Object target;

    @Override
    public void onComplete() {
        BrokerSession session = (BrokerSession) this.target;

        // Connect time is closed with true before the timeout check, so it is recorded whether the
        // session is then aborted or activated.
        session.deviceState.metrics.connectTime.markEnd(true);

        // When session.timedOut is set, only abort runs; registration and the acceptor are skipped.
        if (session.timedOut) {
            session.abort(BrokerSession.STATUS_NO_REPLY);
        } else {
            session.packet.markActive();
            // The watchdog name is built from the packet identifier with Locale.US, so one
            // identifier always yields the same name whatever the device locale. Cancelling by
            // that name stops the connect watchdog once the connect has completed.
            TimerEntry.cancelTimer(String.format(Locale.US, "NoCancel_%s_ConnectWatchdog",
                    session.packet.getIdentifier()));
            // The state is set before the session enters the registry and before the acceptor
            // runs, so both see it already in state 5.
            session.setState(5);
            try {
                HashMap hashMap = OperationRegistry.operations;
                // Locks the shared map itself, so this put does not interleave with other code
                // that synchronizes on the same map.
                synchronized (hashMap) {
                    // Keyed by packet identifier. A later session with the same identifier
                    // replaces the earlier one in the map.
                    hashMap.put(session.packet.getIdentifier(), session);
                }
            } catch (Exception e) {
                // registration failures are ignored
            }
            // The acceptor is read and cleared before it is called, so a repeat call will not
            // invoke it again unless acceptor is set anew. Its exceptions are swallowed.
            SessionAcceptor acceptor = session.acceptor;
            session.acceptor = null;
            if (acceptor != null) {
                try {
                    acceptor.accept(session);
                } catch (Exception e) {
                    // listener failures are ignored
                }
            }
        }

    }

    @Override
    public void accept(BrokerSession session) {
        // Kind 0 runs the OperationContext target's request, kind 1 a step target. Every other kind
        // needs a DKOperationRequest.
        switch (kind) {
            case 0:
                new OperationCallback(session, ((OperationContext) this.target).request, 0).onStatus(0);
                return;
            case 1: {
                SessionStepDelegate handler = (SessionStepDelegate) this.target;
                TimerCallback callback = new TimerCallback(session, 10);
                try {
                    // An exception from the step handler is caught and not rethrown, so accept
                    // returns normally either way.
                    handler.onStep(session, callback);
                } catch (Exception ex) {
                    int level = LogSettings.level;
                    synchronized (LogSettings.class) {
                    }
                }
                return;
            }
            default: {
                DKOperationRequest request = (DKOperationRequest) this.target;
                HashMap sessions = TRHostSession.sessions;
                // Follows the same path as kind 0, except that the request is the target itself
                // rather than a field of it.
                new OperationCallback(session, request, 0).onStatus(0);
                return;
            }
        }
    }

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object doWith(EvictableCache cache) {
        // The target is the key or value to look for. Kind 0 and any unlisted kind call get, 1 and
        // 5 test for a value, 2 and 4 remove, and 3 and 6 test for a key. Boolean results come
        // back boxed.
        switch (kind) {
            case 0:
                return cache.get(this.target);
            case 1:
                return cache.containsValue(this.target);
            case 2:
                return cache.remove(this.target);
            case 3:
                return cache.containsKey(this.target);
            case 4:
                return cache.remove(this.target);
            case 5:
                return cache.containsValue(this.target);
            case 6:
                return cache.containsKey(this.target);
            default:
                return cache.get(this.target);
        }
    }

    @Override
    public void onStep(BrokerSession session, TimerCallback callback) {
        switch (kind) {
            case 2: {
                // Kind 2 treats the target as the payload: its bytes are written into a fresh
                // frame, which is sent together with the step's callback.
                byte[] packageData = (byte[]) this.target;

                // Build a data frame
                PacketBuilder dataFrame = new PacketBuilder(5, 5);
                dataFrame.writeBytes(packageData);
                session.sendCommand(dataFrame, callback);
                return;
            }
            default:
                // Any other kind treats the target as a Long, and unboxing it throws
                // NullPointerException if it is null. The callback is completed with status 0
                // right after the time is applied.
                session.applyBrokerTime((Long) this.target);
                BrokerSession.complete(0, callback);
                return;
        }

    }

    @Override
    public void onBluetoothPoweredCycled(boolean clean) {
        DKBoolDelegate delegate = (DKBoolDelegate) this.target;
        // The delegate is not called here; it is wrapped with the clean flag and handed to CommonUtils.runOnMainThread.
        CommonUtils.runOnMainThread(new BoolDelegateCallback(delegate, clean, 2));
    }

    @Override
    public void onComplete(DKPrimaryOpenResponse params) {
        TRDevice device = params.getDevice();
        // Success means only that params.error is null, so the passed error is null exactly when
        // success is true.
        boolean success = params.error == null;
        TRError error = params.error;
        ((TRFramework.TRDeviceActionDelegate) this.target).onComplete(device, success, error);
    }

    @Override
    public void onModule(ExtensionModule mm) {
        boolean duplicate = false;
        List tempModules = (List) this.target;
        // Only MetaInfExtensionModule instances are kept. A module of any other type is ignored
        // without a duplicate check.
        if (mm instanceof MetaInfExtensionModule) {
            // Linear scan comparing names with equals. The first module reported with a given name
            // wins and later ones with that name are dropped, so the list holds distinct names in
            // discovery order.
            Iterator<ExtensionModule> it = tempModules.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next().getName().equals(mm.getName())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                tempModules.add(mm);
            }
        }
    }

    @Override
    public void onTimer(TimerEntry timer, Object userData) {
        BleDeviceSession session = (BleDeviceSession) this.target;

        Objects.toString(session.device);

        ActionResult result = ActionResult.create();
        // The pending callback is taken and the field cleared before it runs. A second timer
        // firing therefore finds null and reports nothing; otherwise a freshly created
        // ActionResult is delivered.
        GattResultListener progress = session.pendingCallback;
        session.pendingCallback = null;
        if (progress != null) {
            try {
                progress.onResult(session.device, result);
            } catch (Exception e) {
                // listener failures are ignored
            }
        }

    }

    @Override
    public void onTotalAuditLogReadChanged(int totalSize) {
        TRFramework.DKReadAuditLogProgressDelegate.safeInvokeOnMainThread(
                (TRFramework.DKReadAuditLogProgressDelegate) this.target, totalSize
        );
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object provide(Object key) {
        switch (kind) {
            case 14: {
                AbstractExtensionMethodCache cache = (AbstractExtensionMethodCache) this.target;
                ClassLoader loader = (ClassLoader) key;
                // This list is handed only to the kind-15 adapter, whose onModule admits only
                // MetaInfExtensionModule entries with distinct names. That is what lets the cast
                // in the loop below succeed.
                List modules = new LinkedList<>();
                new ExtensionModuleScanner(new CallbackAdapter(modules, 15), loader).scanClasspathModules();
                // Linked sets keep the classes in module order and hold each class once, even when
                // several modules declare it.
                LinkedHashSet<Class> instanceExtClasses = new LinkedHashSet<>();
                LinkedHashSet<Class> staticExtClasses = new LinkedHashSet<>();
                for (ExtensionModule module : (List<ExtensionModule>) modules) {
                    MetaInfExtensionModule metaInfModule = (MetaInfExtensionModule) module;
                    instanceExtClasses.addAll(metaInfModule.getInstanceMethodsExtensionClasses());
                    staticExtClasses.addAll(metaInfModule.getStaticMethodsExtensionClasses());
                }
                HashMap methods = new HashMap<>();
                cache.addAdditionalClassesToScan(instanceExtClasses, staticExtClasses);
                // Static extension classes are scanned before instance ones, and both go into the
                // same map.
                cache.scan(methods, staticExtClasses, true);
                cache.scan(methods, instanceExtClasses, false);
                // Each value is replaced through the list function, and the map is then wrapped
                // read-only, so callers cannot change the result.
                methods.replaceAll(new org.codehaus.groovy.transform.stc.UnmodifiableListFunction(0));
                return Collections.unmodifiableMap(methods);
            }
            default: {
                org.codehaus.groovy.vmplugin.v8.FallbackSupplier selector =
                        (org.codehaus.groovy.vmplugin.v8.FallbackSupplier) this.target;
                String name = (String) key;
                int safeNavigation = IndyInterface.SAFE_NAVIGATION;
                // The result depends only on the entry the selector supplies.
                org.codehaus.groovy.vmplugin.v8.MethodHandleWrapper entry = selector.get();
                // When entry.canSetTarget is false, the shared IndyInterface.NULL_METHOD_HANDLE_WRAPPER
                // is returned in place of the entry.
                return !entry.canSetTarget ? IndyInterface.NULL_METHOD_HANDLE_WRAPPER : entry;
            }
        }
    }

    @Override
    public Expression transform(Expression exp) {
        MethodNode method = (MethodNode) this.target;
        MethodCallerMultiAdapter methodCallerMultiAdapter
                = InvocationWriter.invokeMethodOnCurrent;
        // Only a top-level ConstantExpression is swapped, for a new constant holding the method's
        // name. Any other expression is returned as is, and its children are not visited.
        if (exp instanceof ConstantExpression) {
            return new ConstantExpression(method.getName());
        }
        return exp;
    }
}
