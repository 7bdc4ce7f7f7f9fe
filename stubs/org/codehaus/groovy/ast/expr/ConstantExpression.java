// Stand-in for Groovy's ConstantExpression: a literal value in the AST.
package org.codehaus.groovy.ast.expr;

public class ConstantExpression extends Expression {
    private final Object value;

    public ConstantExpression(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
