package cms.tmx.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.jupiter.api.Test;

class MailExcelUtilsTest {

	/** A title row and one data row: the titles head the sheet, the data follow them. */
	@Test
	void titlesHeadTheSheetAboveTheData() {
		HSSFSheet sheet = MailExcelUtils.getHSSFWorkbook("s", new String[] { "代码", "名称" },
				new Object[][] { { "600000", "浦发银行" } }, null).getSheetAt(0);
		assertEquals("代码", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("600000", sheet.getRow(1).getCell(0).getStringCellValue());
	}
}
