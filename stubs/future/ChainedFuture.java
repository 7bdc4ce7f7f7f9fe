// Stand-in for Guava's old Futures.ChainingListenableFuture (library internals): a settable future
// completed from its input future.
package future;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

public class ChainedFuture extends AbstractFuture<Object> {
    public ListenableFuture inputFuture;

    public ChainedFuture(ListenableFuture inputFuture) {
        this.inputFuture = inputFuture;
    }

    @Override
    public boolean set(Object value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }
}
