// Stand-in for Groovy's Expression: an AST expression.
package org.codehaus.groovy.ast.expr;

public abstract class Expression {
}
