// Stand-in for Groovy's ExpressionTransformer.
package org.codehaus.groovy.ast.expr;

public interface ExpressionTransformer {
    Expression transform(Expression expression);
}
