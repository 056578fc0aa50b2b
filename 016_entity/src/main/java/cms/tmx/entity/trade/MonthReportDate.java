/*
 * Single-field JavaFX row holding a monthly report's end date as text, copied from
 * PCashService.ExtMonthReportDate by update.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MonthReportDate extends MxObject {
	/**
	 * Starts as "", so getEndDate returns empty text rather than null before update runs.
	 */
	private StringProperty endDate = new SimpleStringProperty("");

	public void update(PCashService.ExtMonthReportDate date) {
		// The date is stored unparsed, as received.
		setEndDate(date.getEndDate());
	}

	public StringProperty endDateProperty() {
		return endDate;
	}

	public String getEndDate() {
		return endDateProperty().get();
	}

	public void setEndDate(String endDate) {
		endDateProperty().set(endDate);
	}
}
