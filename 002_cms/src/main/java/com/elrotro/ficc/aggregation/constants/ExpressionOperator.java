/*
 * Character constants for the four arithmetic operators an expression may contain.
 */
package com.elrotro.ficc.aggregation.constants;

public class ExpressionOperator {

  final public static char OP_PLUS = '+';
  final public static char OP_MINUS = '-';
  final public static char OP_MULTIPLY = '*';
  final public static char OP_DIVIDE = '/';
}
