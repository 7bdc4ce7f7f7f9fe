/*
 * Lets a MemoizeCache.ValueProvider be used as a java.util.function.Function: apply passes its
 * argument to provider.provide and returns the result. Both branches of the kind switch do the
 * same thing, so kind has no effect on the result.
 */
package app.bridge;

import java.util.function.Function;

import org.codehaus.groovy.runtime.memoize.MemoizeCache;

public final class FunctionAdapter implements Function {
    public final MemoizeCache.ValueProvider provider;
    public final int kind;

    public FunctionAdapter(MemoizeCache.ValueProvider provider, int kind) {
        this.kind = kind;
        this.provider = provider;
    }

    @Override
    public Object apply(Object object) {
        switch (this.kind) {
            case 0: {
                MemoizeCache.ValueProvider mapper =
                        (MemoizeCache.ValueProvider) this.provider;
                return mapper.provide(object);
            }
            default: {
                MemoizeCache.ValueProvider provider =
                        (MemoizeCache.ValueProvider) this.provider;
                return provider.provide(object);
            }
        }
    }
}
