/*
 * Calls NumberTableCell.updateItem directly on the FX thread and reads the text. It covers a
 * formatted quantity, an empty cell, and a reused cell whose item turns null.
 */
package cms.tmx.control.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cms.tmx.control.FxTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NumberTableCellTest {

	@BeforeAll
	static void setUp() {
		FxTest.start();
	}

	@Test
	void quantityIsShownWithThousandsSeparators() throws Exception {
		// The cell is created through onFx, as controls are built on the FX thread.
		NumberTableCell<Object> cell = FxTest.onFx(NumberTableCell::new);
		FxTest.onFx(() -> {
			cell.updateItem(1234567, false);
			return null;
		});
		assertEquals("1,234,567", cell.getText());

		FxTest.onFx(() -> {
			cell.updateItem(null, true);
			return null;
		});
		// An empty cell is expected to show no text.
		assertNull(cell.getText());
	}

	@Test
	void reusedCellWithNullQuantityShowsNoNumber() throws Exception {
		NumberTableCell<Object> cell = FxTest.onFx(NumberTableCell::new);
		FxTest.onFx(() -> {
			cell.updateItem(1234567, false);
			// A non-empty cell given a null item must drop the number it showed before.
			cell.updateItem(null, false);
			return null;
		});
		assertNull(cell.getText());
	}
}
