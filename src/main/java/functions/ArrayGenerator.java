package functions;

import java.util.function.IntFunction;

/**
 * Makes the Object array a stream collects into.
 */
public final class ArrayGenerator implements IntFunction<Object[]> {
    public final int size;

    public ArrayGenerator(int size) {
        this.size = size;
    }

    @Override
    public Object[] apply(int length) {
        return new Object[length];
    }
}
