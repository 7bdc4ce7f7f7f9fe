// Stand-in for Play services tasks' TaskImpl (library internals): a task that ends once with a
// result, an error or a cancel, then tells its listeners on their executors through
// app.tasks.TaskRunner.
package taskimpl;

import app.tasks.TaskRunner;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public class TaskImpl<TResult> extends Task<TResult> {
    // TaskRunner kinds that notify a failure or success listener; cancel listeners use CANCELED.
    private static final int FAILURE = 16;
    private static final int SUCCESS = 17;
    private static final int CANCELED = -2;

    private final Object lock = new Object();
    private final List<Object[]> listeners = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    public void setResult(TResult result) {
        synchronized (lock) {
            checkNotComplete();
            this.result = result;
            complete = true;
        }
        flush();
    }

    public void setException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        synchronized (lock) {
            checkNotComplete();
            exception = e;
            complete = true;
        }
        flush();
    }

    public void setCanceled() {
        synchronized (lock) {
            checkNotComplete();
            canceled = true;
            complete = true;
        }
        flush();
    }

    private void checkNotComplete() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return add(executor, listener, SUCCESS);
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return add(executor, listener, FAILURE);
    }

    @Override
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return add(executor, listener, CANCELED);
    }

    private Task<TResult> add(Executor executor, Object listener, int kind) {
        synchronized (lock) {
            listeners.add(new Object[] {executor, new CallbackHolder(new Object(), listener), kind});
        }
        // A task that already ended tells the new listener at once.
        flush();
        return this;
    }

    private void flush() {
        List<Object[]> due;
        synchronized (lock) {
            if (!complete) {
                return;
            }
            due = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Object[] entry : due) {
            Executor executor = (Executor) entry[0];
            CallbackHolder holder = (CallbackHolder) entry[1];
            int kind = (Integer) entry[2];
            if (kind == CANCELED) {
                if (canceled) {
                    executor.execute(() -> ((OnCanceledListener) holder.secondary).onCanceled());
                }
            } else if ((kind == FAILURE) == (exception != null) && !canceled) {
                executor.execute(new TaskRunner(holder, this, kind));
            }
        }
    }
}
