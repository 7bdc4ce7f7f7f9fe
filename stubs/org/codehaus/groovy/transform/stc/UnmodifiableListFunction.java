// Stand-in for the lambda of Groovy's makeMethodsUnmodifiable: each method list becomes read-only.
package org.codehaus.groovy.transform.stc;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

public class UnmodifiableListFunction implements BiFunction {
    public UnmodifiableListFunction(int kind) {
    }

    @Override
    public Object apply(Object key, Object list) {
        return Collections.unmodifiableList((List) list);
    }
}
