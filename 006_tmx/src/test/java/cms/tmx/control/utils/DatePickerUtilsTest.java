/*
 * Starts the JavaFX toolkit through FxTest, builds a start picker and an end picker on the FX
 * thread, and lets DatePickerUtils install their limits. It then renders day cells from the start
 * picker's factory to see which days it disables.
 */
package cms.tmx.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.control.FxTest;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;

import org.junit.jupiter.api.Test;

class DatePickerUtilsTest {

	/** History limit without today, both pickers set to today: the start picker offers yesterday, not today. */
	@Test
	void withoutTodayTheStartPickerEndsAtYesterday() throws Exception {
		FxTest.start();
		LocalDate today = LocalDate.now();
		List<Boolean> disabled = FxTest.onFx(() -> {
			DatePicker start = new DatePicker(today);
			DatePicker end = new DatePicker(today);
			// The three flags are the ones the test's own comment calls a history limit without
			// today.
			DatePickerUtils.setDateLimit(start, end, true, true, false);
			return List.of(cell(start, today.minusDays(1)), cell(start, today));
		});
		assertEquals(List.of(false, true), disabled);
	}

	/**
	 * Renders one day through the picker's own cell factory, as its popup would, and reports
	 * whether the cell came out disabled; it is called only inside onFx, so the cell is built and
	 * updated on the FX thread.
	 */
	private static boolean cell(DatePicker dp, LocalDate day) {
		DateCell cell = dp.getDayCellFactory().call(dp);
		cell.updateItem(day, false);
		return cell.isDisable();
	}
}
