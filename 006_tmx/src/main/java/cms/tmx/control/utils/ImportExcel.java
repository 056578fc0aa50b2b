/*
 * Opens a workbook read-only, takes its first sheet and turns every row up to the last into a list
 * of display texts from DataFormatter. Each row position in the result matches a row of the sheet.
 */
package cms.tmx.control.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of an .xls or .xlsx file as rows of cell texts, formatted as Excel shows
 * them. A missing row gives an empty list and a missing cell "", so callers can skip blank rows.
 */
public class ImportExcel {
	private static final Logger logger = LogManager.getLogger(ImportExcel.class);

	private ImportExcel() {
	}

	/**
	 * Returns null when the file cannot be read as a workbook.
	 */
	public static List<List<String>> read(String path) {
		DataFormatter formatter = new DataFormatter();
		// Opened read-only so nothing is written back; try-with-resources closes the workbook on
		// every path.
		try (Workbook workbook = WorkbookFactory.create(new File(path), null, true)) {
			List<List<String>> rows = new ArrayList<>();
			if (workbook.getNumberOfSheets() == 0) {
				return rows;
			}
			Sheet sheet = workbook.getSheetAt(0);
			// getLastRowNum is the index of the last row, hence <=; rows absent within that range
			// come back null and are still added as empty lists.
			for (int r = 0; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				List<String> cells = new ArrayList<>();
				if (row != null) {
					// getLastCellNum is one past the last cell index and is negative for a row
					// without cells, so such a row gives an empty list.
					for (int c = 0; c < row.getLastCellNum(); c++) {
						cells.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)));
					}
				}
				rows.add(cells);
			}
			return rows;
		} catch (Exception e) {
			logger.error("read excel failed: " + path, e);
			// null signals a failure and differs from the empty list returned for a workbook
			// without sheets.
			return null;
		}
	}
}
