/*
 * Checks the parsing, formatting and validation rules of StringUtils, and the amounts that NumToCN
 * spells out, against fixed examples.
 */
package cms.tmx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	@Test
	void parsesGroupedTextAndFallsBackToZero() {
		assertEquals(1234.5, StringUtils.parseDouble("1,234.50"));
		assertEquals(0d, StringUtils.parseDouble("abc"));
		assertEquals(0d, StringUtils.parseDouble(null));
		assertEquals(1.13, StringUtils.parseDouble("1.125", 2));
		// 1234.4 formats as 1,234 with no decimals, and parseInt drops the comma again.
		assertEquals(1234, StringUtils.parseInt(StringUtils.toPriceStr(1234.4, 0)));
		assertEquals(0, StringUtils.parseInt(""));
		assertEquals(99999L, StringUtils.parseLong("99999"));
	}

	@Test
	void formatsWithScaleAndGrouping() {
		assertEquals("12.5000", StringUtils.toStr(12.5, 4));
		// Rounds up because toStr rounds the decimal text, not the binary double.
		assertEquals("1234.57", StringUtils.toStr(1234.565, 2));
		assertEquals("1,234.500", StringUtils.toThousands(String.valueOf(1234.5), 3));
		// An int argument widens to the double overload, whose stripped scale of -6 is reset to 0
		// before grouping.
		assertEquals("1,234,567", StringUtils.toThousands(1234567));
		assertEquals("abc", StringUtils.toThousands("abc", 2));
		assertEquals("1,234.57", StringUtils.toPriceStr(1234.567, 0.01));
		assertEquals("", StringUtils.toPriceStr(""));
		// 1234567 / 1e6 is 1.234567, rounded to two decimals and given the M suffix.
		assertEquals("1.23M", StringUtils.bigNumToString(1234567));
		assertEquals(2, DecimalUtils.getScale(0.010));
	}

	@Test
	void checksInputRules() {
		assertTrue(StringUtils.isNum("12"));
		assertFalse(StringUtils.isNum("0"));
		// A bare trailing dot counts as zero decimals.
		assertTrue(StringUtils.isDouble("12.", 2));
		assertFalse(StringUtils.isDouble("12.345", 2));
		assertFalse(StringUtils.isDouble("-1"));
		assertTrue(StringUtils.isMinusDouble("-1.5"));
		assertTrue(StringUtils.isLessThan100("99.99", 2));
		assertFalse(StringUtils.isLessThan100("100", 2));
		// Commas are removed before the eight-digit check.
		assertTrue(StringUtils.isLessThan10000M("99,999,999.00", 2));
		assertFalse(StringUtils.isLessThan10000M("100000000", 2));
		assertTrue(StringUtils.isIp("192.0.2.255"));
		assertFalse(StringUtils.isIp("192.0.2.256"));
		assertTrue(StringUtils.isMac("00-1A-2b-3C-4d-5E"));
		assertFalse(StringUtils.isPwd("密码123"));
		assertTrue(StringUtils.belongto("4", "3", "4"));
		assertFalse(StringUtils.belongto(null, "3", "4"));
	}

	@Test
	void namesNumbersInChinese() {
		assertEquals("一", StringUtils.numToChinese(1));
		assertEquals("十", StringUtils.numToChinese(10));
		assertEquals("万", StringUtils.getMagnitude("12,345"));
		assertEquals("", StringUtils.getMagnitude("0.5"));
		assertEquals("壹仟贰佰叁拾肆元伍角陆分", NumToCN.number2CNMontrayUnit(new java.math.BigDecimal("1234.56")));
		// The lower group 5 is below 1000, so 零 joins 壹万 and 伍.
		assertEquals("壹万零伍元整", NumToCN.number2CNMontrayUnit(new java.math.BigDecimal("10005")));
		// One 零 joins the two groups, and the zero jiao between yuan and fen adds another.
		assertEquals("壹仟万零壹元零伍分", NumToCN.number2CNMontrayUnit(new java.math.BigDecimal("10000001.05")));
		assertEquals("零元整", NumToCN.number2CNMontrayUnit(java.math.BigDecimal.ZERO));
	}
}
