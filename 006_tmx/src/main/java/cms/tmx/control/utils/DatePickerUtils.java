/*
 * Restricts which days JavaFX date pickers let the user choose by installing day-cell factories
 * that disable cells, and sets the text format through a string converter. The two-picker limit
 * couples a start and an end picker: each reads the other's current value when a cell is updated
 * and disables days on the wrong side of it, and can also disable days after today. The
 * single-picker limits allow only a window of days from today, or only days from a given day on.
 */
package cms.tmx.control.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class DatePickerUtils {
	public static void setDateLimit(DatePicker start,
			final DatePicker end, final boolean canSameDate) {
		// Defaults: future days stay enabled, and the today setting is unused because future days
		// are not limited.
		setDateLimit(start, end,canSameDate,false,false);
	}

	// endTime不会早于startTime
	public static void setDateLimit(final DatePicker start, // startTime
			final DatePicker end, // endTime
			final boolean canSameDate, final boolean isHistory, final boolean containToday) {
		Callback<DatePicker, DateCell> dayCellFactoryEnd = new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(final DatePicker datePicker) {
				return new DateCell() {
					@Override
					public void updateItem(final LocalDate item, final boolean empty) {
						super.updateItem(item, empty);
						if(start.getValue()==null) return;
						// With containToday false the cutoff is yesterday, so when isHistory is
						// set, today and every later day are disabled.
						LocalDate today = LocalDate.now().minusDays(containToday ? 0:1);
						// With the start on the 10th and canSameDate false, startBefore is the
						// 11th, so the 10th and earlier are disabled here; with canSameDate true
						// the 10th stays enabled.
						LocalDate startBefore = start.getValue().plusDays(canSameDate?0:1);
						boolean history = isHistory ? item.isAfter(today):false;
						if (history || item.isBefore(startBefore)) {
							setDisable(true);
						}
					}
				};
			}
		};
		Callback<DatePicker, DateCell> dayCellFactoryStart = new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(final DatePicker datePicker) {
				return new DateCell() {
					@Override
					public void updateItem(final LocalDate item, final boolean empty) {
						super.updateItem(item, empty);
						if(end.getValue()==null) return;
						// As in the end picker, without today the latest start date is yesterday.
						LocalDate today = LocalDate.now().minusDays(containToday ? 0:1);
						// Mirror of the end picker: with the end on the 10th and canSameDate
						// false, the 10th and later are disabled in the start picker.
						LocalDate endAfter = end.getValue().minusDays(canSameDate?0:1);
						boolean history = isHistory ? item.isAfter(today):false;
						if (history || item.isAfter(endAfter)) {
							setDisable(true);
						}
					}
				};
			}
		};
		start.setDayCellFactory(dayCellFactoryStart);
		end.setDayCellFactory(dayCellFactoryEnd);
		// Typing is turned off so a date can only be chosen from the popup, where the disabled
		// cells apply.
		start.setEditable(false);
		end.setEditable(false);
		start.getEditor().setDisable(true);
		end.getEditor().setDisable(true);
	}

	public static void setFormat(DatePicker dp, final String format) {
		StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
			// The pattern is parsed when the converter is built, so an invalid pattern makes
			// setFormat throw IllegalArgumentException.
			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(format);

			@Override
			public String toString(LocalDate date) {
				if (date == null) {
					return "";
				} else {
					return dateFormatter.format(date);
				}
			}

			@Override
			public LocalDate fromString(String string) {
				// Empty text clears the picker's value instead of failing to parse.
				if (string == null || string.isEmpty()) {
					return null;
				} else {
					// Text that does not match the pattern throws DateTimeParseException.
					return LocalDate.parse(string, dateFormatter);
				}
			}
		};
		dp.setConverter(converter);
	}

	public static void setDaysLaterLimit(DatePicker dp, final int days) {
		Callback<DatePicker, DateCell> dayCellFactory = new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(final DatePicker datePicker) {
				return new DateCell() {
					@Override
					public void updateItem(final LocalDate item, final boolean empty) {
						super.updateItem(item, empty);
						// Cells without a date are not limited.
						if(item==null) return;
						
						LocalDate today = LocalDate.now();
						// With days = 7, today and the next 7 days stay enabled (8 days in all);
						// earlier and later days are disabled.
						LocalDate endDay = today.plusDays(days);
						boolean history = item.isBefore(today);
						if (history || item.isAfter(endDay)) {
							setDisable(true);
						}
					}
				};
			}
		};
		dp.setDayCellFactory(dayCellFactory);
	}

	public static void setDaysLaterTrading(DatePicker dp, final String beginDay) {
		Callback<DatePicker, DateCell> dayCellFactory = new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(final DatePicker datePicker) {
				return new DateCell() {
					@Override
					public void updateItem(final LocalDate item, final boolean empty) {
						super.updateItem(item, empty);
						if(item==null) return;
						
						// beginDay is parsed as an ISO date (yyyy-MM-dd) on every cell update, so
						// a malformed string throws each time; only days before it are disabled.
						LocalDate today = LocalDate.parse(beginDay);
						boolean history = item.isBefore(today);
						if (history ) {
							setDisable(true);
						}
					}
				};
			}
		};
		dp.setDayCellFactory(dayCellFactory);
	}

}
