/*
 * Turns an expression string into a flat list of infix tokens in one left-to-right pass over a
 * PushbackReader. parse picks the kind of token from its first character; readWhile reads numbers
 * and keywords and pushes back the character that ends them, so the main loop sees that character
 * next, and readIdentify reads bracketed identifiers. All three share the reader field that parse
 * sets at the start, so one Parser works through one expression at a time.
 */
package com.elrotro.ficc.aggregation;

import com.elrotro.ficc.aggregation.constants.ExpressionSeperator;
import com.elrotro.ficc.aggregation.errorcode.CmsErrorCodes;
import com.elrotro.ficc.aggregation.exception.AggregationError;
import com.elrotro.ficc.aggregation.util.TypeUtil;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a rule expression such as "([T2406].BID_1+[T2406].ASK_1)/2-0.005" into infix tokens:
 * numbers, operators, parentheses and identifiers "[contract].KEYWORD" (full-width 【】 count as
 * brackets). Whether a number or keyword is valid is checked later, by the calculator.
 */
public class Parser {

	public enum TOKEN_TYPE {
		REAL, OPERATOR, LP, RP, IDENTIFY
	}

	public static class Token {
		private final TOKEN_TYPE type;
		private final String value;

		public Token(TOKEN_TYPE type, String value) {
			this.type = type;
			this.value = value;
		}

		public TOKEN_TYPE getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return type + ":" + value;
		}
	}

	/** An identifier: its value is the keyword (an EIdentifier name), its contract the code in brackets. */
	public static class IdentifyToken extends Token {
		private final String contract;

		public IdentifyToken(String contract, String keyword) {
			super(TOKEN_TYPE.IDENTIFY, keyword);
			this.contract = contract;
		}

		public String getContract() {
			return contract;
		}

		@Override
		public String toString() {
			return "IDENTIFY:[" + contract + "]." + getValue();
		}
	}

	/**
	 * Replaced on every parse call; readIdentify and readWhile read from it, and the one character
	 * of pushback that PushbackReader allows by default is all readWhile needs.
	 */
	private PushbackReader in;

	public List<Token> parse(String expression) throws AggregationError {
		// Null or blank input fails at once, with the invalid-input code and the expression as
		// detail.
		if (expression == null || expression.trim().isEmpty()) {
			throw new AggregationError(CmsErrorCodes.ERR_PARSE_INVALID_INPUT, expression);
		}
		List<Token> tokens = new ArrayList<>();
		in = new PushbackReader(new StringReader(expression));
		try {
			int c;
			while ((c = in.read()) != -1) {
				char ch = (char) c;
				// Whitespace only separates tokens: "1 2" gives two REAL tokens, because each
				// number stops at the space.
				if (Character.isWhitespace(ch)) {
					continue;
				}
				// A leading '.' also starts a number, so ".5" and even "1.2.3" become single REAL
				// tokens here; for example "0.005" is read as one token that stops at the next
				// character that is not a digit or '.'.
				if (Character.isDigit(ch) || ch == '.') {
					tokens.add(new Token(TOKEN_TYPE.REAL, readWhile(ch, "0123456789.")));
				} else if (TypeUtil.getInstance().isOperator(ch)) {
					// Every operator character becomes its own token, so "-1" gives OPERATOR "-"
					// followed by REAL "1"; no signed number token exists.
					tokens.add(new Token(TOKEN_TYPE.OPERATOR, String.valueOf(ch)));
				} else if (ch == ExpressionSeperator.SP_PAREN_LEFT) {
					tokens.add(new Token(TOKEN_TYPE.LP, String.valueOf(ch)));
				} else if (ch == ExpressionSeperator.SP_PAREN_RIGHT) {
					tokens.add(new Token(TOKEN_TYPE.RP, String.valueOf(ch)));
				} else if (ch == ExpressionSeperator.SP_BRACKED_LEFT || ch == '【') {
					// Either the bracket constant or the full-width 【 opens an identifier, and
					// readIdentify accepts either closing bracket whichever one opened it.
					tokens.add(readIdentify(expression));
				} else {
					// Any other character, such as a letter outside brackets, rejects the whole
					// expression.
					throw new AggregationError(CmsErrorCodes.ERR_PARSE_INVALID_INPUT, expression);
				}
			}
		} catch (IOException e) {
			// The IOException that the reader declares is turned into the separate parse I/O error
			// code.
			throw new AggregationError(CmsErrorCodes.ERR_PARSE_IO, e.getMessage());
		}
		return tokens;
	}

	/** Reads "contract].KEYWORD" after the opening bracket. */
	private Token readIdentify(String expression) throws IOException, AggregationError {
		StringBuilder contract = new StringBuilder();
		int c;
		// Everything up to the first closing bracket becomes the contract, spaces included; they
		// are trimmed when the token is built.
		while ((c = in.read()) != -1 && c != ExpressionSeperator.SP_BRACKET_RIGHT && c != '】') {
			contract.append((char) c);
		}
		// Three cases share one error: end of input before a closing bracket, a blank contract, or
		// a character other than '.' after the bracket. The character read here is consumed, not
		// pushed back; for example "[T2406]BID_1" fails because 'B' follows the bracket.
		if (c == -1 || contract.toString().trim().isEmpty() || in.read() != '.') {
			throw new AggregationError(CmsErrorCodes.ERR_PARSE_INVALID_INPUT, expression);
		}
		c = in.read();
		// The keyword must begin with a letter, so "[T2406].1X" fails here.
		if (c == -1 || !Character.isLetter(c)) {
			throw new AggregationError(CmsErrorCodes.ERR_PARSE_INVALID_INPUT, expression);
		}
		// null selects letters, digits and '_', so in "[T2406].BID_1+..." the keyword BID_1 is
		// read whole and stops at '+'; the keyword is not checked against EIdentifier here.
		String keyword = readWhile((char) c, null);
		return new IdentifyToken(contract.toString().trim(), keyword);
	}

	/** Reads from first on while the characters are in chars (letters, digits and '_' when chars is null). */
	private String readWhile(char first, String chars) throws IOException {
		StringBuilder sb = new StringBuilder().append(first);
		int c;
		while ((c = in.read()) != -1) {
			char ch = (char) c;
			// The character that ends the token is pushed back so parse reads it next: in "0.005)"
			// the ')' becomes an RP token.
			if (chars == null ? !(Character.isLetterOrDigit(ch) || ch == '_') : chars.indexOf(ch) < 0) {
				in.unread(c);
				break;
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
