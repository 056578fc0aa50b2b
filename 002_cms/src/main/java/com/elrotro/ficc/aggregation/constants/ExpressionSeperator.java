/*
 * Character constants for the square brackets and parentheses that delimit parts of an expression.
 */
package com.elrotro.ficc.aggregation.constants;

public class ExpressionSeperator {

  final public static char SP_BRACKET_RIGHT = ']';
  final public static char SP_BRACKED_LEFT = '[';
  final public static char SP_PAREN_LEFT = '(';
  final public static char SP_PAREN_RIGHT = ')';
}
