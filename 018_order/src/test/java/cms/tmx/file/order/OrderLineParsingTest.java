/*
 * Checks the order-file line parsers. Each parser's regexMatchLine validates a split line and
 * returns an event whose code reports the outcome, and build turns a checked line into an order
 * event with typed fields. Most tests pass literal field arrays. Two parsers are instead given an
 * event carrying the raw line and its position. The last test probes the single-field format
 * predicates directly.
 */
package cms.tmx.file.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.pares.BatchEntrust;
import cms.tmx.file.order.pares.BatchEntrustMargin;
import cms.tmx.file.order.pares.FastSingleAdvice;
import cms.tmx.file.order.pares.InstructionQuery;
import cms.tmx.file.order.pares.QueryMarginEntrust;
import cms.tmx.file.order.pares.SingleEntrust;
import cms.tmx.file.order.utils.RegexUtils;

import org.junit.jupiter.api.Test;

class OrderLineParsingTest {

	/**
	 * Varargs helper so each test can write a line's fields inline. The array varargs builds is
	 * handed straight to the parser.
	 */
	private static String[] line(String... fields) {
		return fields;
	}

	@Test
	void aSingleEntrustLineIsCheckedAndBuilt() {
		// Ten fields in the order the parser reads them; the trailing P0000001 comes back under
		// portfolio_id after build.
		String[] values = line("620001", "1001", "1", "A123456789", "10.5", "01", "100", "600000", "c1", "P0000001");
		assertTrue(SingleEntrust.regexMatchLine(values, 1).isOK());
		MEvent order = SingleEntrust.build(values);
		assertEquals("1001", order.getStr("fund_acct"));
		assertEquals(10.5, order.getDouble("price"));
		assertEquals(100, order.getInt("count"));
		assertEquals("P0000001", order.getStr("portfolio_id"));
	}

	@Test
	void aBadFieldOrTooFewFieldsAreRejectedWithTheirCodes() {
		// Market "3" is not accepted, so the check fails with 999984. The description names the
		// line number passed in (7), the field's 1-based position (3) and its name.
		MEvent badMarket = SingleEntrust.regexMatchLine(line("620001", "1001", "3", "A123456789", "10.5", "01", "100", "600000", "c1"), 7);
		assertEquals(999984, badMarket.getCode());
		assertTrue(badMarket.getDesc().startsWith("line[7] field[3] MARKET"));
		// A required count left empty fails with the same code as a malformed field.
		MEvent emptyCount = SingleEntrust.regexMatchLine(line("620001", "1001", "1", "A123456789", "10.5", "01", "", "600000", "c1"), 2);
		assertEquals(999984, emptyCount.getCode());
		// Seven fields, where nine pass, gives a different code, 999983, instead of a field error.
		MEvent short_ = SingleEntrust.regexMatchLine(line("620001", "1001", "1", "A123456789", "10.5", "01", "100"), 3);
		assertEquals(999983, short_.getCode());
		// client sequence and portfolio may be left empty
		assertTrue(SingleEntrust.regexMatchLine(line("620001", "1001", "1", "A123456789", "10.5", "01", "100", "600000", "", ""), 4).isOK());
	}

	@Test
	void tableDrivenParsersTypeTheirFieldsAndAllowOnlyOptionalBlanks() {
		// Client sequence and portfolio are blank here and still pass; build then leaves
		// client_seq out of the event instead of storing an empty string.
		String[] values = line("620006", "1001", "2", "0123456789", "9.876", "02", "300", "000001", "", "");
		assertTrue(FastSingleAdvice.regexMatchLine(values, 1).isOK());
		MEvent order = FastSingleAdvice.build(values);
		assertEquals(9.876, order.getDouble("price"));
		assertEquals(300, order.getInt("count"));
		assertFalse(order.containsKey("client_seq"));
		// a required field left blank fails, an optional one does not
		assertEquals(999984, FastSingleAdvice.regexMatchLine(line("620006", "", "2", "0123456789", "9.876", "02", "300", "000001"), 1).getCode());
	}

	@Test
	void aBatchEntrustLineWithABlankOrderIdKeepsItBlank() {
		// The third field, the order id, is blank. Build omits cl_order_id instead of storing it
		// empty, while the list id L1 is kept.
		MEvent order = BatchEntrust.build(line("620002", "1001", "", "1", "1", "10.5", "01", "100", "600000", "A123456789", "L1", "", ""));
		assertEquals("L1", order.getStr("cl_list_id"));
		assertFalse(order.containsKey("cl_order_id"));
	}

	@Test
	void aMarginBatchLineReadFromTheEventIsCheckedByItsFieldPositions() {
		// This form takes an event instead of an array: it carries the user, the line position and
		// the raw comma-separated line.
		MEvent event = new MEvent();
		event.put("user_id", "1001");
		event.put("format.current.line.pos", 1);
		event.put("file.line", "620043,1001,1,10.5,1,100,600000,A123456789,L1,c1");
		assertTrue(BatchEntrustMargin.regexMatchLine(event).isOK());
	}

	@Test
	void anInstructionQueryCheckedFromTheEventIsRoutedToTheInstructionQuery() {
		// Even an empty event yields a result carrying func_no 500011, so the routing needs no
		// line content.
		assertEquals(500011, InstructionQuery.regexMatchLine(new MEvent()).getInt("func_no"));
	}

	@Test
	void aMarginEntrustQueryChecksTheWithdrawFlagNotTheHolderCode() {
		// Only the fifth field differs: 1 passes, 2 fails with 999984, and the holder code
		// A123456789 is the same in both.
		assertTrue(QueryMarginEntrust.regexMatchLine(line("640005", "10", "1001", "A123456789", "1", ""), 1).isOK());
		assertEquals(999984, QueryMarginEntrust.regexMatchLine(line("640005", "10", "1001", "A123456789", "2", ""), 1).getCode());
	}

	@Test
	void fieldFormats() {
		// Each pair probes an edge. A price allows three decimals but not four, and a positive
		// double excludes 0.00. A positive integer rejects a leading zero, and a five-digit stock
		// code is rejected. A client sequence rejects a pipe, and market indicator 14 passes where
		// 4 fails. Month 13 and hour 24 are refused, and a null fund account yields false instead
		// of throwing.
		assertTrue(RegexUtils.isPRICE("10.123"));
		assertFalse(RegexUtils.isPRICE("10.1234"));
		assertFalse(RegexUtils.isDOUBLE_POSITIVE("0.00"));
		assertTrue(RegexUtils.isDOUBLE_POSITIVE("0.01"));
		assertFalse(RegexUtils.isINTEGER_POSITIVE("012"));
		assertFalse(RegexUtils.isSTOCK_CODE("60000"));
		assertFalse(RegexUtils.isCLIENT_SEQ("a|b"));
		assertTrue(RegexUtils.isMARKET_INDICATOR("14"));
		assertFalse(RegexUtils.isMARKET_INDICATOR("4"));
		assertTrue(RegexUtils.isDate("20240131"));
		assertFalse(RegexUtils.isDate("20241301"));
		assertTrue(RegexUtils.isTIME("15:00:00"));
		assertFalse(RegexUtils.isTIME("24:00:00"));
		assertFalse(RegexUtils.isFUND_ACCOUNT(null));
	}
}
