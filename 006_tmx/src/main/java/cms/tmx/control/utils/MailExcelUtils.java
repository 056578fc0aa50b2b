/*
 * Builds Apache POI .xls workbooks from a two-dimensional array or from a JavaFX TableView's
 * visible columns, and writes a workbook out as a byte array for a mail attachment. The array and
 * table builders each add new sheets to the workbook passed in: the array builder creates a
 * workbook when given null, while the table builder needs one. This lets several tables share one
 * file, which createExcel then writes and closes. Numbers become numeric cells; other values
 * become text.
 */
package cms.tmx.control.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * 邮件附件Excel生成工具
 *
 **/
public class MailExcelUtils {
	
	/**
	 * 生成Excel字节流
	 * @param wb
	 * @return
	 */
	public static byte[] createExcel(HSSFWorkbook wb) {
		// An in-memory stream, so closing it has no effect and the bytes can still be read.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] bt = null;

		try {
			wb.write(os);
			wb.close();
			bt=os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(os!=null) os.close();
				if(wb!=null) wb.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Stays null if writing the workbook threw.
		return bt;
	}
	/**
	 * Excel生成
	 * @param sheetName
	 * @param titile
	 * @param values
	 * @param wb
	 * @return
	 */
	public static HSSFWorkbook getHSSFWorkbook(String sheetName,String[] titile,Object[][] values, HSSFWorkbook wb){
		// 第一步，创建一个webbook，对应一个Excel文件
		if(wb == null){
            wb = new HSSFWorkbook();
        }
		// 第二步，在webbook中添加一个sheet,对应Excel文件中的sheet
        HSSFSheet sheet = wb.createSheet(sheetName);
		
		// 第三步，在sheet中添加表头第0行
        HSSFRow row = sheet.createRow(0);
		
		//防止数字转换成科学计数法
		HSSFDataFormat df = wb.createDataFormat();	
		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setDataFormat(df.getFormat("@"));
		cellStyle.setAlignment(HorizontalAlignment.RIGHT);
		
		//数字格式化
		HSSFDataFormat dfNumber = wb.createDataFormat();	
		HSSFCellStyle cellStyleNumber = wb.createCellStyle();
		// Shows two decimals followed by a padding space, e.g. 3.5 displays as "3.50 ".
		cellStyleNumber.setDataFormat(dfNumber.getFormat("0.00_ "));
		cellStyleNumber.setAlignment(HorizontalAlignment.LEFT);

		// 第四步，写入表头；没有表头（null）时values自带表头行，从第0行写起
		if(titile != null){
			for(int j=0;j<titile.length;j++){
				row.createCell(j).setCellValue(titile[j]);
			}
		}

		// 第五步，写入实体数据
		for(int i=0;i<values.length;i++){
			// With titles, values[0] goes to row 1 under the header; without, it goes to row 0.
			row = sheet.createRow(titile == null ? i : i + 1);
			
			for(int j=0;j<values[i].length;j++){
				if(values[i][j]!=null){
					if(values[i][j] instanceof Number){
						Cell c = row.createCell(j);
						c.setCellType(CellType.STRING);
						double d = ((Number) values[i][j]).doubleValue();
						
						c.setCellStyle(cellStyleNumber);
						// Only positive infinity passes this test, e.g. a BigDecimal too large for
						// a double whose doubleValue is Infinity, so its full digits are written
						// as text.
						if(d>Double.MAX_VALUE){
							c.setCellValue(values[i][j].toString());
						}else {
							c.setCellValue(d);
							c.setCellType(CellType.NUMERIC);
						}
					}else{
						Cell c =  row.createCell(j);
						c.setCellStyle(cellStyle);
						c.setCellValue(values[i][j].toString());
					}
					
				}
				
			}
		}
		// Reads values[0], so values needs at least one row; widths are in 1/256 of a character,
		// giving 15 characters per column.
		for(int j=0;j<values[0].length;j++){
			sheet.setColumnWidth(j, 15*256);
		}
		
		return wb;
	}

	/**
	 * TableView 导出
	 * @param table
	 * @param name
	 * @param wb
	 * @return
	 */
	public static <T> HSSFWorkbook writeExcel(TableView<T> table, String name, HSSFWorkbook wb, int sheetIndex) {
		// Exports every column, from index 0 to the last.
		return writeExcel(table, name, 0, table.getColumns().size() -1, wb, sheetIndex);
	}
	/**
	 * TableView 导出
	 * @param table
	 * @param name
	 * @param from
	 * @param to
	 * @param workbook
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> HSSFWorkbook writeExcel(TableView<T> table, String name, int from, int to, HSSFWorkbook workbook, int sheetIndex) {
		HSSFSheet spreadsheet;
		HSSFRow row;
		int n = 1;
		HSSFDataFormat df = workbook.createDataFormat();	
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setDataFormat(df.getFormat("@"));
		// Splits the items into sheets of 60000 rows; k runs to size/60000 inclusive, so 60000
		// items give two sheets, the second holding only the header.
		for (int k = 0; k <= table.getItems().size() / 60000; ++k) {
			// Create a blank sheet
			spreadsheet = workbook.createSheet(name + n++);
			int invisible = 0;
			// Create row object
			row = spreadsheet.createRow(0);
			// Write header line to the document
			for (int j = from; j < to + 1; j++)
				if(!table.getColumns().get(j).isVisible()) {
					// Hidden columns are counted so visible ones pack left: with from = 2 and
					// column 3 hidden, column 4 lands in cell 1.
					invisible++;
					continue;
				} else
					row.createCell(j-from-invisible).setCellValue(table.getColumns().get(j).getText());
			int start = k * 60000;
			int end = Math.min(table.getItems().size(), (k + 1) * 60000);
			List<T> sheetItems = table.getItems().subList(start, end);
			for (int i = 1; i < sheetItems.size() + 1; i++) {
				// Create data row
				row = spreadsheet.createRow(i);
				int invisible1 = 0;
				for (int j = from; j < to + 1; j++){
					 if(!table.getColumns().get(j).isVisible()) {
						invisible1++;
						continue;
					}
					// Maps sheet row i back to a table row: row 1 of the second sheet reads item
					// 60000.
					Object ob = table.getColumns().get(j).getCellData(start+i-1);
					if (ob != null)
						if (ob.getClass().equals(Button.class) || ob.getClass().equals(ComboBox.class) || ob.getClass().equals(ArrayList.class)
								|| ob.getClass().equals(HBox.class) || ob.getClass().equals(Label.class) || ob instanceof Boolean) {
								    // Controls, lists and booleans are left as blank cells.
								    continue;
						}else if(ob instanceof Number){
							Cell c = row.createCell(j-from-invisible1);
							// The cell becomes numeric after the value is set; positive infinity,
							// as above, stays text.
							c.setCellType(CellType.STRING);
							double d = ((Number) ob).doubleValue();
							if(d>Double.MAX_VALUE){
								c.setCellValue(ob.toString());
							}else {
								c.setCellValue(d);
								c.setCellType(CellType.NUMERIC);
							}
						} else {
							Cell c = row.createCell(j-from-invisible1);
							// Non-numeric values use the "@" text style, so Excel keeps them as
							// typed.
							c.setCellStyle(cellStyle);
							c.setCellValue(ob.toString());
						}
				}
			}
		}
		return workbook;
	}

}
