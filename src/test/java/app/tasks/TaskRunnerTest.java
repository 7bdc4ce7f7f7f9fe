package app.tasks;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.EndIconDelegateHolder;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.modules.devloading.DevLoadingModule;
import com.facebook.react.runtime.internal.bolts.TaskCompletionSource;
import com.facebook.react.views.view.ReactViewGroup;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.RenderingHandler;
import com.github.barteksc.pdfviewer.exception.PageRenderingException;
import com.github.barteksc.pdfviewer.model.PagePart;
import com.google.android.cameraview.PreviewImpl;
import com.google.android.cameraview.Camera1;
import com.google.android.gms.cloudmessaging.MessengerWrapper;
import com.google.android.gms.cloudmessaging.zzp;
import com.google.android.gms.iid.zzi;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.material.textfield.DropdownMenuEndIconDelegate;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.AsyncRemovalListener;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.lwansbrough.RCTCamera.CaptureRequest;
import com.lwansbrough.RCTCamera.RCTCameraModule;
import com.microsoft.codepush.react.CodePush;
import com.microsoft.codepush.react.CodePushNativeModule;
import com.polidea.rxandroidble2.internal.operations.Operation;
import com.polidea.rxandroidble2.internal.serialization.ClientOperationQueueImpl;
import com.polidea.rxandroidble2.internal.serialization.FIFORunnableEntry;
import com.polidea.rxandroidble2.internal.serialization.OperationPriorityFifoBlockingQueue;
import com.reactnativecommunity.asyncstorage.SerialExecutor;

import future.ChainedFuture;

import iid.IidConnection;
import iid.IidRequest;
import iid.IntentJob;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import messaging.MessengerConnection;
import messaging.MessengerRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;


import taskimpl.TaskImpl;
import taskimpl.CallbackHolder;
import taskimpl.ContinuationCallback;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    private final List<Object> seen = new ArrayList<>();

    @Test
    public void tasksCallCompletesATaskThatTellsItsListeners() {
        TaskImpl<Object> task = new TaskImpl<>();
        new TaskRunner((java.util.concurrent.Callable) () -> "done", task, 19).run();
        task.addOnSuccessListener(Runnable::run, seen::add);
        task.addOnFailureListener(Runnable::run, seen::add);
        assertEquals(List.of("done"), seen);

        TaskImpl<Object> failed = new TaskImpl<>();
        new TaskRunner((java.util.concurrent.Callable) () -> { throw new IllegalStateException("x"); }, failed, 19).run();
        failed.addOnFailureListener(Runnable::run, seen::add);
        assertTrue(seen.get(1) instanceof IllegalStateException);
    }

    @Test
    public void continueWithUnwrapsAFailedTasksError() {
        TaskImpl<Object> source = new TaskImpl<>();
        Exception cause = new Exception("lost");
        source.setException(cause);
        TaskImpl<Object> next = new TaskImpl<>();
        new TaskRunner(new CallbackHolder((Continuation) t -> t.getResult(), next), source, 13).run();
        assertSame(cause, next.getException());

        TaskImpl<Object> canceled = new TaskImpl<>();
        canceled.setCanceled();
        TaskImpl<Object> after = new TaskImpl<>();
        new TaskRunner(new CallbackHolder(null, after), canceled, 13).run();
        assertTrue(after.isCanceled());
    }

    @Test
    public void continueWithTaskFinishesFromTheReturnedTaskOnTheMainThread() {
        TaskImpl<Object> inner = new TaskImpl<>();
        TaskImpl<Object> result = new TaskImpl<>();
        new TaskRunner(new ContinuationCallback((Continuation) t -> inner, result), new TaskImpl<>(), 14).run();
        inner.setResult(7);
        assertFalse(result.isComplete());
        shadowOf(getMainLooper()).idle();
        assertEquals(7, result.getResult());

        TaskImpl<Object> nothing = new TaskImpl<>();
        new TaskRunner(new ContinuationCallback((Continuation) t -> null, nothing), new TaskImpl<>(), 14).run();
        assertTrue(nothing.getException() instanceof NullPointerException);
    }

    @Test
    public void onSuccessTaskTurnsACancellationIntoACancel() {
        TaskImpl<Object> source = new TaskImpl<>();
        source.setResult("in");
        TaskImpl<Object> result = new TaskImpl<>();
        com.google.android.gms.tasks.SuccessContinuation canceling = r -> {
            throw new java.util.concurrent.CancellationException();
        };
        new TaskRunner(new ContinuationCallback(canceling, result), source, 18).run();
        assertTrue(result.isCanceled());
    }

    @Test
    public void failureListenerNeedsTheTasksException() {
        TaskImpl<Object> task = new TaskImpl<>();
        task.setException(new Exception("e"));
        new TaskRunner(new CallbackHolder(new Object(), null), task, 16).run();
        try {
            new TaskRunner(new CallbackHolder(new Object(), (com.google.android.gms.tasks.OnFailureListener) seen::add),
                    new TaskImpl<Object>() { { setResult(null); } }, 16).run();
            fail();
        } catch (NullPointerException expected) {
        }
        assertTrue(seen.isEmpty());
    }

    @Test
    public void messengerConnectionBindsSendsAndTimesOut() throws Exception {
        List<Integer> received = new ArrayList<>();
        Messenger service = new Messenger(new Handler(getMainLooper(), m -> received.add(m.arg1)));
        MessengerConnection connection = new MessengerConnection(new MessengerConnection.Client(Runnable::run));
        MessengerRequest request = new MessengerRequest(5, 1, new Bundle());
        connection.queue.add(request);
        new TaskRunner(service.getBinder(), connection, 8).run();
        assertEquals(2, connection.state);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(5), received);

        new TaskRunner(request, connection, 9).run();
        assertEquals(3, ((zzp) request.task.getException()).code);
        assertEquals(0, connection.pendingRequests.size());
        assertEquals(3, connection.state);

        MessengerConnection unbound = new MessengerConnection(new MessengerConnection.Client(Runnable::run));
        MessengerRequest waiting = new MessengerRequest(6, 1, new Bundle());
        unbound.queue.add(waiting);
        new TaskRunner(null, unbound, 8).run();
        assertEquals(0, ((zzp) waiting.task.getException()).code);
        assertEquals(4, unbound.state);
    }

    @Test
    public void iidRequestTimesOutOnlyWhilePending() {
        IidConnection connection = new IidConnection();
        IidRequest request = new IidRequest(9);
        connection.pendingRequests.put(9, request);
        new TaskRunner(request, connection, 12).run();
        assertEquals(3, ((com.google.android.gms.iid.zzaa) request.task.getException()).code);
        assertEquals(3, connection.state);
        new TaskRunner(request, connection, 12).run();
    }

    @Test
    public void intentJobIsHandledThenFinished() {
        IntentJob job = new IntentJob(new Intent("act"));
        new TaskRunner(new zzi(intent -> seen.add(intent.getAction())), job, 11).run();
        assertEquals(List.of("act"), seen);
        assertTrue(job.task.isComplete());

        IntentJob slow = new IntentJob(new Intent());
        new TaskRunner(slow, slow.intent, 10).run();
        assertTrue(slow.task.isComplete());
    }

    @Test
    public void guavaHelpers() throws Exception {
        new TaskRunner(new AsyncRemovalListener(seen::add), RemovalNotification.create("k", "v", RemovalCause.EXPLICIT), 21).run();
        assertEquals(1, seen.size());

        String before = Thread.currentThread().getName();
        new TaskRunner((com.google.common.base.Supplier) () -> "renamed",
                (Runnable) () -> seen.add(Thread.currentThread().getName()), 22).run();
        assertEquals("renamed", seen.get(1));
        assertEquals(before, Thread.currentThread().getName());

        SettableFuture<Object> failed = SettableFuture.create();
        Exception cause = new Exception("f");
        failed.setException(cause);
        new TaskRunner(new FutureCallback<Object>() {
            public void onSuccess(Object result) { seen.add(result); }
            public void onFailure(Throwable t) { seen.add(t); }
        }, failed, 23).run();
        assertSame(cause, seen.get(2));

        SettableFuture<Object> input = SettableFuture.create();
        input.set("v");
        ChainedFuture chained = new ChainedFuture(input);
        new TaskRunner(chained, input, 24).run();
        assertEquals("v", chained.get());
        assertNull(chained.inputFuture);
        SettableFuture<Object> canceled = SettableFuture.create();
        canceled.cancel(false);
        ChainedFuture chainedCancel = new ChainedFuture(canceled);
        new TaskRunner(chainedCancel, canceled, 24).run();
        assertTrue(chainedCancel.isCancelled());
    }

    @Test
    public void reactNativeChores() throws Exception {
        ReactChoreographer choreographer = new ReactChoreographer();
        new TaskRunner(choreographer, (Runnable) () -> seen.add("ran"), 0).run();
        assertTrue(choreographer.a != null && seen.contains("ran"));

        new TaskRunner(new DevLoadingModule(seen::add), "Loading", 1).run();
        new TaskRunner(new DevLoadingModule(null), "no view", 1).run();
        assertEquals(List.of("ran", "Loading"), seen);

        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> delay = timer.schedule(() -> { }, 1, TimeUnit.HOURS);
        TaskCompletionSource source = new TaskCompletionSource();
        new TaskRunner(source, delay, 2).run();
        timer.shutdown();
        assertTrue(delay.isCancelled());
        assertFalse(source.trySetCancelled());

        new TaskRunner(null, (com.facebook.react.bridge.Callback) args -> seen.add(args[0]), 3).run();
        assertEquals(Boolean.TRUE, seen.get(2));

        ReactViewGroup parent = new ReactViewGroup(RuntimeEnvironment.getApplication());
        View hidden = new View(RuntimeEnvironment.getApplication());
        new TaskRunner(parent, hidden, 4).run();
        assertTrue(ShadowLog.getLogsForTag("ReactNative").get(0).throwable.getMessage().contains("clipped"));
    }

    @Test
    public void codePushRestartFallsBackToTheLegacyReload() {
        CodePush codePush = new CodePush();
        CodePushNativeModule module = new CodePushNativeModule(codePush);
        ReactInstanceManager manager = new ReactInstanceManager();
        new TaskRunner(module, manager, 27).run();
        assertTrue(codePush.updateInitialized && !module.legacyReloadRequested);

        new TaskRunner(module, new ReactInstanceManager() {
            @Override
            public void recreateReactContextInBackground() {
                throw new IllegalStateException();
            }
        }, 27).run();
        assertTrue(module.legacyReloadRequested);
    }

    @Test
    public void pdfPageRenderedAndPageError() {
        PDFView view = new PDFView();
        RenderingHandler handler = new RenderingHandler(view);
        PagePart part = new PagePart(1);
        new TaskRunner(handler, part, 5).run();
        assertEquals(List.of(part), view.cache);

        new TaskRunner(handler, new PageRenderingException(2, new Exception()), 6).run();
        assertEquals(1, ShadowLog.getLogsForTag("PDFView").size());
        view.callbacks.onPageErrorListener = (page, t) -> seen.add(page);
        new TaskRunner(handler, new PageRenderingException(3, new Exception()), 6).run();
        assertEquals(List.of(3), seen);
        assertEquals(1, ShadowLog.getLogsForTag("PDFView").size());
    }

    @Test
    public void cameraSwapsThePreviewTextureAndProcessesACapture() {
        SurfaceTexture own = new SurfaceTexture(1);
        Camera1 camera = new Camera1(new PreviewImpl(own));
        SurfaceTexture given = new SurfaceTexture(2);
        new TaskRunner(camera, given, 7).run();
        assertSame(given, camera.mPreviewTexture);
        assertFalse(camera.mIsPreviewActive);

        camera.mCamera = Camera.open();
        new TaskRunner(camera, null, 7).run();
        assertNull(camera.mPreviewTexture);
        assertTrue(camera.mIsPreviewActive && shadowOf(camera.mCamera).isPreviewing());

        new TaskRunner(new CaptureRequest(new RCTCameraModule(), null,
                (com.facebook.react.bridge.Callback) args -> seen.add(args[0])), new byte[] {1, 2, 3}, 25).run();
        assertEquals(List.of("AQID"), seen);
    }

    @Test
    public void widgetEndIconFollowsThePopupAndActivityRecreates() {
        View icon = new View(RuntimeEnvironment.getApplication());
        icon.setActivated(true);
        DropdownMenuEndIconDelegate delegate = new DropdownMenuEndIconDelegate(icon);
        delegate.dropdownPopupDirty = true;
        new TaskRunner(new EndIconDelegateHolder(delegate), new AutoCompleteTextView(RuntimeEnvironment.getApplication()), 20).run();
        assertFalse(icon.isActivated() || delegate.dropdownPopupDirty);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new TaskRunner(null, activity, 26).run();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void rxBleQueueLoopRunsEachOperationInTurnAndSkipsDisposedOnes() {
        PriorityBlockingQueue<FIFORunnableEntry> queue = new PriorityBlockingQueue<FIFORunnableEntry>() {
            @Override
            public FIFORunnableEntry take() throws InterruptedException {
                if (isEmpty()) {
                    throw new IllegalStateException("no more");
                }
                return super.take();
            }
        };
        Operation<Integer> operation = release -> Observable.just(1);
        TestObserver<Object> skipped = new TestObserver<>();
        TestObserver<Object> ran = new TestObserver<>();
        queue.add(new FIFORunnableEntry(operation, emitterOf(skipped)));
        queue.add(new FIFORunnableEntry(operation, emitterOf(ran)));
        skipped.dispose();
        ClientOperationQueueImpl client = new ClientOperationQueueImpl(new OperationPriorityFifoBlockingQueue(queue));
        try {
            new TaskRunner(client, Schedulers.trampoline(), 28).run();
            fail();
        } catch (IllegalStateException expected) {
        }
        skipped.assertNoValues();
        ran.assertValues(1).assertComplete();
    }

    private static ObservableEmitter emitterOf(TestObserver<Object> observer) {
        ObservableEmitter[] emitter = new ObservableEmitter[1];
        Observable.create(e -> emitter[0] = e).subscribe(observer);
        return emitter[0];
    }

    @Test
    public void serialExecutorSchedulesTheNextStepEvenWhenOneThrows() {
        List<Runnable> pending = new ArrayList<>();
        SerialExecutor executor = new SerialExecutor(pending::add);
        executor.execute(() -> { throw new IllegalStateException(); });
        executor.execute(() -> seen.add("second"));
        assertEquals(1, pending.size());
        try {
            pending.get(0).run();
            fail();
        } catch (IllegalStateException expected) {
        }
        pending.get(1).run();
        assertEquals(List.of("second"), seen);
    }
}
