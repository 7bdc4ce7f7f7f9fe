/*
 * Runs one of twenty-nine small callbacks, picked by the integer stored at construction, so one
 * Runnable type can be posted to executors, handlers and schedulers for many jobs. Each case of
 * run casts target and argument to its own types, so the objects passed to a constructor must
 * match what the chosen case expects; a mismatch fails only when run executes. The cases reach
 * across React Native views and modules, PDF page rendering, camera preview, messenger IPC
 * timeouts, task and future continuations, cache removal, thread naming and a BLE operation queue.
 * The three private notify methods serve the listener-dispatch cases.
 */
package app.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.EndIconDelegateHolder;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactNoCrashSoftException;
import com.facebook.react.bridge.ReactSoftExceptionLogger;
import com.facebook.react.modules.core.ChoreographerCompat;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.modules.devloading.DevLoadingModule;
import com.facebook.react.runtime.internal.bolts.TaskCompletionSource;
import com.facebook.react.views.view.ReactViewGroup;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.RenderingHandler;
import com.github.barteksc.pdfviewer.exception.PageRenderingException;
import com.github.barteksc.pdfviewer.model.PagePart;
import com.google.android.cameraview.Camera1;
import com.google.android.gms.cloudmessaging.MessengerWrapper;
import com.google.android.gms.cloudmessaging.zzp;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.iid.zzaa;
import com.google.android.gms.iid.zzi;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.textfield.DropdownMenuEndIconDelegate;
import com.google.common.base.Supplier;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.AsyncRemovalListener;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lwansbrough.RCTCamera.CaptureRequest;
import com.lwansbrough.RCTCamera.MutableImage;
import com.lwansbrough.RCTCamera.RCTCameraModule;
import com.microsoft.codepush.react.CodePushNativeModule;
import com.polidea.rxandroidble2.internal.RxBleLog;
import com.polidea.rxandroidble2.internal.logger.LoggerUtil;
import com.polidea.rxandroidble2.internal.operations.Operation;
import com.polidea.rxandroidble2.internal.serialization.ClientOperationQueueImpl;
import com.polidea.rxandroidble2.internal.serialization.EntryRunnable;
import com.polidea.rxandroidble2.internal.serialization.FIFORunnableEntry;
import com.polidea.rxandroidble2.internal.serialization.QueueSemaphore;
import com.reactnativecommunity.asyncstorage.SerialExecutor;

import executor.TaskCallbackExecutor;

import iid.IntentJob;
import iid.IidConnection;

import io.reactivex.Scheduler;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledFuture;

import taskimpl.CallbackHolder;
import taskimpl.TaskImpl;

import future.ChainedFuture;

/** Runs one of several small callbacks; {@code kind} selects which one and how target and argument are used. */
public final class TaskRunner implements Runnable {

  /**
   * Selects the branch in run; values 0 to 28 have their own cases, and any other value falls to
   * the default, which treats target as a SerialExecutor and argument as a Runnable.
   */
  private final int kind;
  /**
   * Object the chosen case acts on or reports to; its real type depends on kind and is checked
   * only by the cast in run.
   */
  private final Object target;
  /**
   * Input for the chosen case, such as a Task, View, Intent, future or byte array; several cases
   * accept null here, others do not.
   */
  private final Object argument;

  /**
   * Stores the fields without checking them, so a wrong type for the given kind surfaces later as
   * a ClassCastException inside run.
   */
  public TaskRunner(Object target, Object argument, int kind) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  // Takes the argument before the target; the last parameter only tells this overload apart.
  public TaskRunner(Object argument, Object target, int kind, int overloadTag) {
    this.kind = kind;
    this.argument = argument;
    this.target = target;
  }

  /**
   * Reads the listener from the holder's secondary slot while holding the holder's primary object
   * as a lock, so the null check and the call see the same listener as long as other writers use
   * that lock; the argument must be a Task.
   */
  private final void notifyComplete() {
    CallbackHolder holder = (CallbackHolder) this.target;
    synchronized(holder.primary) {
      if (((CallbackHolder) this.target).secondary != null) {
        ((OnCompleteListener) ((CallbackHolder) this.target).secondary).onComplete((Task) this.argument);
      }
    }
  }

  /**
   * Unlike the complete path, the failure path passes the task's exception through checkNotNull,
   * so a task with no recorded exception throws NullPointerException here instead of handing null
   * to the listener.
   */
  private final void notifyFailure() {
    CallbackHolder holder = (CallbackHolder) this.target;
    synchronized(holder.primary) {
      OnFailureListener onFailureListener = (OnFailureListener) ((CallbackHolder) this.target).secondary;
      if (onFailureListener != null) {
        onFailureListener.onFailure((Exception) Preconditions.checkNotNull(((Task) this.argument).getException()));
      }
    }
  }

  /**
   * Calls getResult on the argument task under the holder lock and hands the value to the listener
   * only when one is set; a null listener means nothing happens.
   */
  private final void notifySuccess() {
    CallbackHolder holder = (CallbackHolder) this.target;
    synchronized(holder.primary) {
      OnSuccessListener onSuccessListener = (OnSuccessListener) ((CallbackHolder) this.target).secondary;
      if (onSuccessListener != null) {
        onSuccessListener.onSuccess(((Task) this.argument).getResult());
      }
    }
  }

  @Override
  public final void run() {
    // Every case returns on its own path; case 28 instead loops without exit and keeps its thread
    // busy until that thread is stopped.
    switch(this.kind) {
      case 0:
        // The class-wide lock lets only one thread fill the target's field when it is still null;
        // the Runnable then runs outside the lock.
        synchronized(ReactChoreographer.class) {
          if (((ReactChoreographer) this.target).a == null) {
            ((ReactChoreographer) this.target).a = ChoreographerCompat.getInstance();
          }
        }
        // A null Runnable is allowed, and then only the field initialisation takes effect.
        Runnable runnable = (Runnable) this.argument;
        if (runnable != null) {
          runnable.run();
          return;
        }
        return;
      case 1:
        // The accessor is called twice; the message is shown only when it returns a non-null
        // object.
        if (DevLoadingModule.a((DevLoadingModule) this.target) != null) {
          DevLoadingModule.a((DevLoadingModule) this.target).showMessage((String) this.argument);
          return;
        }
        return;
      // Cancelling the scheduled future with true may interrupt it if running; trySetCancelled
      // leaves a completion source that has already finished unchanged.
      case 2:
        ((ScheduledFuture) this.argument).cancel(true);
        ((TaskCompletionSource) this.target).trySetCancelled();
        return;
      case 3:
        ((Callback) this.argument).invoke(Boolean.TRUE);
        return;
      case 4:
        // Only logs a soft exception when the child is not shown; the view tree is left unchanged,
        // and a shown child produces no output.
        View view = (View) this.argument;
        if (!view.isShown()) {
          ReactSoftExceptionLogger.logSoftException("ReactNative", new ReactNoCrashSoftException("Child view has been added to Parent view in which it is clipped and not visible." + " This is not legal for this particular child view." + " Child: [" + view.getId() + "] " + view.toString() + " Parent: [" + ((ReactViewGroup) this.target).getId() + "] " + ((ReactViewGroup) this.target).toString()));
          return;
        }
        return;
      case 5:
        ((RenderingHandler) this.target).pdfView.onBitmapRendered((PagePart) this.argument);
        return;
      case 6:
        PDFView pdfView = ((RenderingHandler) this.target).pdfView;
        PageRenderingException pageRenderingException = (PageRenderingException) this.argument;
        // The page-error callback returning true means the error was handled; only when it returns
        // false is the page number and cause written to the error log.
        if (!pdfView.callbacks.callOnPageError(pageRenderingException.getPage(), pageRenderingException.getCause())) {
          Log.e("PDFView", "Cannot open page " + pageRenderingException.getPage(), pageRenderingException.getCause());
          return;
        }
        return;
      case 7:
        // With no camera open, the texture is only remembered for later; with a camera, the
        // preview is stopped, the texture swapped and the preview restarted in that order.
        try {
          SurfaceTexture surfaceTexture = (SurfaceTexture) this.argument;
          if (((Camera1) this.target).mCamera == null) {
            ((Camera1) this.target).mPreviewTexture = surfaceTexture;
            return;
          }
          ((Camera1) this.target).mCamera.stopPreview();
          ((Camera1) this.target).mIsPreviewActive = false;
          // A null texture falls back to mPreview's texture; mPreviewTexture keeps the null that was
          // passed in.
          if (surfaceTexture == null) {
            ((Camera1) this.target).mCamera.setPreviewTexture((SurfaceTexture) ((Camera1) this.target).mPreview.getSurfaceTexture());
          } else {
            ((Camera1) this.target).mCamera.setPreviewTexture(surfaceTexture);
          }
          ((Camera1) this.target).mPreviewTexture = surfaceTexture;
          ((Camera1) this.target).startCameraPreview();
          return;
        } catch (IOException e) {
          // If setPreviewTexture throws, the flag set to false above stays false and the preview
          // is not restarted.
          Log.e("CAMERA_1::", "setPreviewTexture failed", e);
          return;
        }
      case 8:
        // Here the binder is the target and the connection the argument, and both the null check
        // and the state change happen under the connection's lock.
        messaging.MessengerConnection connection = (messaging.MessengerConnection) this.argument;
        IBinder binder = (IBinder) this.target;
        synchronized(connection) {
          if (binder == null) {
            // A null binder fails the connection at once and no messenger is created.
            connection.failConnection(0, "Null service connection");
          } else {
            try {
              // If wrapping the binder throws RemoteException, the connection fails and returns
              // before its state or executor are touched.
              connection.messenger = new MessengerWrapper(binder, 16);
            } catch (RemoteException e) {
              connection.failConnection(0, e.getMessage());
              return;
            }
            connection.state = 2;
            // The follow-up work is handed to the client's executor while the connection lock is
            // still held.
            connection.client.executor.execute(new messaging.ConnectionRunnable(connection, 1));
          }
        }
        return;
      case 9:
        // Timeout for one pending request: it is looked up by id under the connection lock, so a
        // request already answered and removed is simply ignored.
        messaging.MessengerConnection timeoutConnection = (messaging.MessengerConnection) this.argument;
        int requestId = ((messaging.MessengerRequest) this.target).requestId;
        synchronized(timeoutConnection) {
          messaging.MessengerRequest request = (messaging.MessengerRequest) timeoutConnection.pendingRequests.get(requestId);
          if (request != null) {
            Log.w("MessengerIpcClient", new StringBuilder(31).append("Timing out request: ").append(requestId).toString());
            // Removing the entry before failing it means a late response can no longer find this
            // request id.
            timeoutConnection.pendingRequests.remove(requestId);
            request.fail(new zzp(3, "Timed out waiting for response"));
            timeoutConnection.checkIdle();
          }
        }
        return;
      case 10:
        // String.valueOf turns a null action into the text "null" instead of throwing, and the
        // builder's capacity only affects allocation.
        String action = String.valueOf(((Intent) this.argument).getAction());
        Log.w("EnhancedIntentService", new StringBuilder(action.length() + 61).append("Service took too long to process intent: ").append(action).append(" App may get closed.").toString());
        ((IntentJob) this.target).finish();
        return;
      case 11:
        // The debug line is written only when the tag is loggable at level 3, which is Log.DEBUG.
        if (Log.isLoggable("EnhancedIntentService", 3)) {
          Log.d("EnhancedIntentService", "bg processing of the intent starting now");
        }
        zzi serviceRunner = (zzi) this.target;
        IntentJob job = (IntentJob) this.argument;
        // The intent is handled on the current thread and the job is finished only after
        // handleIntent returns.
        serviceRunner.a.handleIntent(job.intent);
        job.finish();
        return;
      case 12:
        // Same timeout flow as case 9, applied to the instance-ID connection and its request map.
        IidConnection iidConnection = (IidConnection) this.argument;
        int iidRequestId = ((iid.IidRequest) this.target).requestId;
        synchronized(iidConnection) {
          iid.IidRequest iidRequest = (iid.IidRequest) iidConnection.pendingRequests.get(iidRequestId);
          if (iidRequest != null) {
            Log.w("MessengerIpcClient", new StringBuilder(31).append("Timing out request: ").append(iidRequestId).toString());
            iidConnection.pendingRequests.remove(iidRequestId);
            iidRequest.fail(new zzaa(3, "Timed out waiting for response"));
            iidConnection.checkIdle();
          }
        }
        return;
      case 13:
        // Continuation step: a cancelled source task cancels the result task without calling the
        // continuation; failed tasks are still passed to it.
        Task task = (Task) this.argument;
        if (((Task) this.argument).isCanceled()) {
          ((TaskImpl) ((CallbackHolder) this.target).secondary).setCanceled();
          return;
        }
        Object result;
        try {
          // A RuntimeExecutionException is unwrapped so its Exception cause becomes the failure; a
          // cause that is not an Exception leaves the wrapper itself as the failure.
          result = ((Continuation) ((CallbackHolder) this.target).primary).then(task);
        } catch (RuntimeExecutionException e) {
          if (e.getCause() instanceof Exception) {
            ((TaskImpl) ((CallbackHolder) this.target).secondary).setException((Exception) e.getCause());
            return;
          }
          ((TaskImpl) ((CallbackHolder) this.target).secondary).setException(e);
          return;
        } catch (Exception e) {
          ((TaskImpl) ((CallbackHolder) this.target).secondary).setException(e);
          return;
        }
        ((TaskImpl) ((CallbackHolder) this.target).secondary).setResult(result);
        return;
      case 14:
        // The continuation here returns another Task; its outcome, not its return value, later
        // completes the callback.
        Task nextTask;
        try {
          nextTask = (Task) ((Continuation) ((taskimpl.ContinuationCallback) this.target).continuation).then((Task) this.argument);
        } catch (RuntimeExecutionException e) {
          if (e.getCause() instanceof Exception) {
            ((taskimpl.ContinuationCallback) this.target).resultTask.setException((Exception) e.getCause());
            return;
          }
          ((taskimpl.ContinuationCallback) this.target).resultTask.setException(e);
          return;
        } catch (Exception e) {
          ((taskimpl.ContinuationCallback) this.target).resultTask.setException(e);
          return;
        }
        // A null task would leave the chain waiting forever, so it is reported as a
        // NullPointerException through the callback instead.
        if (nextTask == null) {
          ((taskimpl.ContinuationCallback) this.target).onFailure(new NullPointerException("Continuation returned null"));
          return;
        }
        TaskCallbackExecutor executor = TaskExecutors.a;
        taskimpl.ContinuationCallback callback = (taskimpl.ContinuationCallback) this.target;
        // The callback is registered for success, failure and cancel, so whichever way the next
        // task ends, it is forwarded through the same executor.
        nextTask.addOnSuccessListener(executor, callback);
        nextTask.addOnFailureListener(executor, callback);
        nextTask.addOnCanceledListener(executor, callback);
        return;
      case 15:
        notifyComplete();
        return;
      case 16:
        notifyFailure();
        return;
      case 17:
        notifySuccess();
        return;
      case 18:
        // Success continuation: receives the source task's result rather than the task, and a
        // CancellationException it throws cancels the chain instead of failing it.
        Task successTask;
        try {
          successTask = (Task) ((SuccessContinuation) ((taskimpl.ContinuationCallback) this.target).continuation).then(((Task) this.argument).getResult());
        } catch (RuntimeExecutionException e) {
          if (e.getCause() instanceof Exception) {
            ((taskimpl.ContinuationCallback) this.target).onFailure((Exception) e.getCause());
            return;
          }
          ((taskimpl.ContinuationCallback) this.target).onFailure(e);
          return;
        } catch (CancellationException e) {
          ((taskimpl.ContinuationCallback) this.target).onCanceled();
          return;
        } catch (Exception e) {
          ((taskimpl.ContinuationCallback) this.target).onFailure(e);
          return;
        }
        // As in case 14, a null returned task is turned into a NullPointerException failure.
        if (successTask == null) {
          ((taskimpl.ContinuationCallback) this.target).onFailure(new NullPointerException("Continuation returned null"));
          return;
        }
        TaskCallbackExecutor successExecutor = TaskExecutors.a;
        taskimpl.ContinuationCallback successCallback = (taskimpl.ContinuationCallback) this.target;
        successTask.addOnSuccessListener(successExecutor, successCallback);
        successTask.addOnFailureListener(successExecutor, successCallback);
        successTask.addOnCanceledListener(successExecutor, successCallback);
        return;
      case 19:
        // Runs the Callable on the current thread and stores its value, or its Exception, in the
        // task.
        try {
          ((TaskImpl) this.argument).setResult(((Callable) this.target).call());
          return;
        } catch (Exception e) {
          ((TaskImpl) this.argument).setException(e);
          return;
        } catch (Throwable e) {
          ((TaskImpl) this.argument).setException(new RuntimeException(e));
          return;
        }
      case 20:
        // The popup state is both passed to setEndIconChecked and stored in dropdownPopupDirty.
        boolean isPopupShowing = ((AutoCompleteTextView) this.argument).isPopupShowing();
        EndIconDelegateHolder widget = (EndIconDelegateHolder) this.target;
        ((DropdownMenuEndIconDelegate) widget.endIconDelegate).setEndIconChecked(isPopupShowing);
        ((DropdownMenuEndIconDelegate) widget.endIconDelegate).dropdownPopupDirty = isPopupShowing;
        return;
      case 21:
        ((AsyncRemovalListener) this.target).listener.onRemoval((RemovalNotification) this.argument);
        return;
      case 22:
        // The old name is read before renaming so it can be put back afterwards.
        Thread currentThread = Thread.currentThread();
        String name = currentThread.getName();
        // trySetName reports whether the rename took effect; the finally block restores the old
        // name only in that case, and does so even when the Runnable throws.
        boolean renamed = Callables.trySetName((String) ((Supplier) this.target).get(), currentThread);
        try {
          ((Runnable) this.argument).run();
          return;
        } finally {
          if (renamed) {
            Callables.trySetName(name, currentThread);
          }
        }
      case 23:
        Object futureValue;
        try {
          // Blocks until the future is done, ignoring interrupts; onSuccess is called only when a
          // value came back.
          futureValue = Uninterruptibles.getUninterruptibly((ListenableFuture) this.argument);
        } catch (ExecutionException e) {
          ((FutureCallback) this.target).onFailure(e.getCause());
          return;
        } catch (RuntimeException e) {
          ((FutureCallback) this.target).onFailure(e);
          return;
        } catch (Error e) {
          ((FutureCallback) this.target).onFailure(e);
          return;
        }
        ((FutureCallback) this.target).onSuccess(futureValue);
        return;
      case 24:
        // Copies the input future's outcome: a value is set, cancellation cancels without
        // interrupting, and an execution failure sets its cause; inputFuture is cleared on every
        // path, including thrown ones.
        try {
          ((ChainedFuture) this.target).set(Uninterruptibles.getUninterruptibly((ListenableFuture) this.argument));
          return;
        } catch (CancellationException e) {
          ((ChainedFuture) this.target).cancel(false);
          return;
        } catch (ExecutionException e) {
          ((ChainedFuture) this.target).setException(e.getCause());
          return;
        } finally {
          ((ChainedFuture) this.target).inputFuture = null;
        }
      case 25:
        // The captured bytes are wrapped in a MutableImage and passed with the request's options
        // and callback.
        CaptureRequest captureRequest = (CaptureRequest) this.target;
        RCTCameraModule.d(captureRequest.cameraModule, new MutableImage((byte[]) this.argument), captureRequest.options, captureRequest.callback);
        return;
      case 26:
        ((Activity) this.argument).recreate();
        return;
      case 27:
        try {
          ((ReactInstanceManager) this.argument).recreateReactContextInBackground();
          CodePushNativeModule.a((CodePushNativeModule) this.target).d();
          return;
        } catch (Exception e) {
          CodePushNativeModule.i((CodePushNativeModule) this.target);
          return;
        }
      case 28:
        // Serial consumer of the operation queue: take blocks until an entry is available, and the
        // next entry is not taken until the current one's semaphore is released.
        Scheduler scheduler = (Scheduler) this.argument;
        ClientOperationQueueImpl operationQueue = (ClientOperationQueueImpl) this.target;
        while (true) {
          try {
            FIFORunnableEntry queued = (FIFORunnableEntry) ((PriorityBlockingQueue) operationQueue.queue.entries).take();
            Operation operation = queued.operation;
            // The start time is read before the entry runs so the finish log can report the time
            // spent from start to end.
            long currentTimeMillis = System.currentTimeMillis();
            LoggerUtil.logOperationStarted(operation);
            LoggerUtil.logOperationRunning(operation);
            QueueSemaphore semaphore = new QueueSemaphore(17);
            // A disposed entry is skipped, and its semaphore is released here so awaitRelease
            // below returns at once instead of blocking.
            if (queued.disposable.isDisposed()) {
              LoggerUtil.logOperationSkippedBecauseDisposedWhenAboutToRun(queued.operation);
              semaphore.release();
            } else {
              scheduler.scheduleDirect(new EntryRunnable(queued, semaphore, scheduler, 23));
            }
            semaphore.awaitRelease();
            LoggerUtil.logOperationFinished(operation, currentTimeMillis, System.currentTimeMillis());
          } catch (InterruptedException e) {
            // An interrupt during take or awaitRelease is only logged, and the loop goes on to the
            // next entry.
            RxBleLog.e(e, "Error while processing client operation queue");
          }
        }
      default:
        // The argument runs first, and the finally block calls a on the executor even when run
        // throws.
        try {
          ((Runnable) this.argument).run();
          return;
        } finally {
          ((SerialExecutor) this.target).a();
        }
    }
  }
}
