// Stand-in for Play services tasks' continueWithTask / onSuccessTask listener (library internals):
// completes the result task from the task the continuation returned.
package taskimpl;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class ContinuationCallback implements OnSuccessListener, OnFailureListener, OnCanceledListener {
    public final Object continuation;
    public final TaskImpl resultTask;

    public ContinuationCallback(Object continuation, TaskImpl resultTask) {
        this.continuation = continuation;
        this.resultTask = resultTask;
    }

    @Override
    public void onSuccess(Object result) {
        resultTask.setResult(result);
    }

    @Override
    public void onFailure(Exception e) {
        resultTask.setException(e);
    }

    @Override
    public void onCanceled() {
        resultTask.setCanceled();
    }
}
