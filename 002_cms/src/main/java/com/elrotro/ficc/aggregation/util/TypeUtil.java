/*
 * One shared instance answers three yes-or-no checks on token text: whether it is a decimal
 * number, whether a character is one of the four operators, and whether a string equals one of the
 * EIdentifier values.
 */
package com.elrotro.ficc.aggregation.util;

import com.elrotro.ficc.aggregation.constants.EIdentifier;
import com.elrotro.ficc.aggregation.constants.ExpressionOperator;

import java.util.regex.Pattern;

/**
 * Checks the text of expression tokens: unsigned decimal numbers, the four arithmetic operators
 * and the identifier keywords of EIdentifier.
 */
public class TypeUtil {

	private static final TypeUtil instance = new TypeUtil();

	/**
	 * matches needs the whole string to fit: "12" and "12.5" pass, while ".5", "12." and "1.2.3"
	 * fail.
	 */
	private static final Pattern REAL = Pattern.compile("\\d+(\\.\\d+)?");

	public static TypeUtil getInstance() {
		return instance;
	}

	private TypeUtil() {
	}

	public boolean isReal(String value) {
		return value != null && REAL.matcher(value).matches();
	}

	public boolean isOperator(char c) {
		return c == ExpressionOperator.OP_PLUS || c == ExpressionOperator.OP_MINUS
				|| c == ExpressionOperator.OP_MULTIPLY || c == ExpressionOperator.OP_DIVIDE;
	}

	public boolean isKeyWord(String value) {
		// A linear scan with equals, so matching is case-sensitive and a null value never matches.
		for (EIdentifier identifier : EIdentifier.values()) {
			if (identifier.getValue().equals(value)) {
				return true;
			}
		}
		return false;
	}
}
