/*
 * Exports JavaFX TableView contents to legacy .xls workbooks through Apache POI's HSSF classes,
 * and saves workbooks, streams or byte arrays to a file picked in a JavaFX FileChooser. Each
 * export builds a workbook in memory and writes header rows from the column titles: one row, or
 * two rows with merged cells for grouped columns. It fills data rows from the columns' own cell
 * data or by calling getters on the items through reflection, then hands the workbook to a save
 * step. The dialog-based save steps share cache.txt in the working directory, which holds the
 * parent folder of the last chosen file; they read it to set the dialog's starting folder and
 * rewrite it after each choice. A shared static map of extension filters, keyed by upper-case
 * extension, supplies each dialog's filter list and the filter preselected from the file name's
 * extension.
 */
package cms.tmx.control.utils;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 导出工具类
 *
 */
public class ExcelUtils {

	/**
	 * Maps an upper-case extension key to its FileChooser filter; it is filled once in the static
	 * block and only read afterwards, so the same filter objects are added to every chooser that
	 * extensionFilters prepares.
	 */
	private static Map<String,FileChooser.ExtensionFilter> filter = new HashMap<String,FileChooser.ExtensionFilter>();
	
	/**
	 * Keys into the filter map; each filter's description is the key itself and its pattern is the
	 * lower-case extension, with ALL matching any file.
	 */
	public final static String ALL = "ALL";
	public final static String TXT = "TXT";
	public final static String XLS = "XLS";
	public final static String XLSX = "XLSX";
	public final static String DOC = "DOC";
	public final static String DOCX = "DOCX";
	public final static String PPT = "PPT";
	public final static String PDF = "PDF";
	public final static String JPG = "JPG";
	public final static String PNG = "PNG";
	public final static String ZIP = "ZIP";
	public final static String CSV = "CSV";
	public final static String RAR = "RAR";
	
	static {
		filter.put(ExcelUtils.ALL, new ExtensionFilter(ExcelUtils.ALL, "*.*"));
		filter.put(ExcelUtils.TXT, new ExtensionFilter(ExcelUtils.TXT, "*.txt"));
		filter.put(ExcelUtils.XLS, new ExtensionFilter(ExcelUtils.XLS, "*.xls"));
		filter.put(ExcelUtils.XLSX, new ExtensionFilter(ExcelUtils.XLSX, "*.xlsx"));
		filter.put(ExcelUtils.DOC, new ExtensionFilter(ExcelUtils.DOC, "*.doc"));
		filter.put(ExcelUtils.DOCX, new ExtensionFilter(ExcelUtils.DOCX, "*.docx"));
		filter.put(ExcelUtils.PPT, new ExtensionFilter(ExcelUtils.PPT, "*.ppt"));
		filter.put(ExcelUtils.PDF, new ExtensionFilter(ExcelUtils.PDF, "*.pdf"));
		filter.put(ExcelUtils.JPG, new ExtensionFilter(ExcelUtils.JPG, "*.jpg"));
		filter.put(ExcelUtils.PNG, new ExtensionFilter(ExcelUtils.PNG, "*.png"));
		filter.put(ExcelUtils.ZIP, new ExtensionFilter(ExcelUtils.ZIP, "*.zip"));
		filter.put(ExcelUtils.CSV, new ExtensionFilter(ExcelUtils.CSV, "*.csv"));
		filter.put(ExcelUtils.RAR, new ExtensionFilter(ExcelUtils.RAR, "*.rar"));
	}
	
	/**
	 * Used by the dialog method that returns a File and by the background save task, both of which
	 * log errors instead of rethrowing them.
	 */
	private final static Logger logger = LogManager.getLogger(ExcelUtils.class);
	
	/**
	 * Exports every column, from index 0 to the last; with no columns the range is 0..-1 and the
	 * column loops do nothing. Values come from the columns' own cell data, and saving goes
	 * through saveFilePlatForm, so this may be called off the FX thread.
	 */
	public static <T> void writeExcel(TableView<T> table,String name) throws Exception {
		writeExcel(table, name, 0, table.getColumns().size()-1);
	}
	/**
	 * 导出历史查询数据
	 * 
	 * @param table
	 * @param list
	 * @param reactMap 键为TableColumn id 值为实体类方法名称（不包含get前缀）
	 * @param file
	 * @throws Exception
	 */
	public static <T> void writeExcel(TableView<T> table,List<T> list,Map<String,String> reactMap, File file) throws Exception {
		// A list that is neither an ArrayList nor a subclass of one is copied into a new
		// ArrayList; an ArrayList is used as given, and the export only reads it through subList.
		boolean isArrayList = list instanceof ArrayList;
		if(!isArrayList){
			list = new ArrayList<T>(list);
		}
		writeExcel(table, 0, table.getColumns().size()-1, list, reactMap, file);
	}
	
	
	/**
	 * Writes the items of list into a new workbook, calling item getters named by reactMap for
	 * each visible column between from and to inclusive, and writes the result straight to file
	 * with no dialog. Rows are split across sheets of 60000 data rows each, which keeps every
	 * sheet, header included, under the 65536-row limit of the .xls format.
	 */
	private static<T> void writeExcel(TableView<T> table,int from,int to, List<T> list, Map<String,String> reactMap,File file)
			throws Exception {

		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFDataFormat df = workbook.createDataFormat();
		// "@" is the text format; it is applied only to data cells created by creatCell, not to
		// header cells.
		cellStyle.setDataFormat(df.getFormat("@"));
		// n runs from 0 to size/60000 inclusive: 130000 items give sheets 0, 1 and 2 holding
		// 60000, 60000 and 10000 rows. An empty list still gives one header-only sheet, and an
		// exact multiple such as 60000 gives a second sheet that holds only its header.
		for (int n = 0; n <= list.size() / 60000; n++) {

			HSSFSheet spreadsheet = workbook.createSheet("sheet"+n);
			HSSFRow row = spreadsheet.createRow((short) 0);
			
			//创建 header行  表头为 表格的列名
			int invisible = 0;
			// Hidden columns are skipped and counted so visible ones pack to the left: with from 0
			// and visibility [true, false, true], column 2 lands in cell 1. creatCell repeats the
			// same count, so header and data cells line up.
			for (int j=from;j<to+1;j++) {
					if(!table.getColumns().get(j).isVisible()) {
						invisible++;
						continue;
					}
					row.createCell(j-from-invisible).setCellValue(table.getColumns().get(j).getText());
				}

			// 创建非header行
			int start = n * 60000;
			// end is clamped to the list size, so the last sheet takes only the remainder.
			int end = Math.min(list.size(), (n + 1) * 60000);
			List<T> sheetItems = list.subList(start, end);

			// i starts at 1 because row 0 holds the header, and creatCell reads item i-1 of this
			// sheet's slice, so the serial numbers it writes restart at 1 on each sheet.
			for (int i = 1; i < sheetItems.size() + 1; i++) {
				row = spreadsheet.createRow(i);
				creatCell(table, from, to, sheetItems, reactMap, cellStyle, row, i);

			}
		}
		outPutFile(workbook, file);
	}

	/**
	 * Fills one data row for item i-1 of list. For each visible column, the reactMap entry for the
	 * column id decides the value: no entry writes the row number i, an empty string writes a
	 * blank, and any other suffix names a getter called as "get"+suffix on the item. Failures to
	 * find the getter give a blank cell, while exceptions from the call itself propagate and stop
	 * the whole export.
	 */
	private static <T> void creatCell(TableView<T> table, int from, int to, List<T> list,
			Map<String, String> reactMap, HSSFCellStyle cellStyle, HSSFRow row, int i)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		int invisible = 0; //隐藏列计数，用于修正单元格列号
		for (int j=from;j<to+1;j++) {

			if(!table.getColumns().get(j).isVisible()) {
				invisible++;
				continue;
			}
			String colId=table.getColumns().get(j).getId();
			Cell cell = row.createCell(j-from-invisible);
			cell.setCellStyle(cellStyle);
			cell.setCellType(CellType.STRING);
			if(reactMap.get(colId)==null)
				cell.setCellValue(i);
			else 
			{
				//注意如果列为空时 跳过，继续遍历 但是跳过的对象要设定其值为“”
				if(reactMap.get(colId).isEmpty()){
					cell.setCellValue("");
					continue;
				}
					
				Method method=null;
				try {
					// getMethod finds only public methods, including inherited ones, on the item's
					// runtime class.
					method = list.get(i-1).getClass().getMethod("get"+reactMap.get(colId));
				} catch (NoSuchMethodException e) {
					cell.setCellValue("");
					continue;
				} catch (SecurityException e) {
					cell.setCellValue("");
					e.printStackTrace();
					continue;
				}
				Object content =method.invoke(list.get(i-1));
				if(content == null){
					cell.setCellValue("");
				} else if(content instanceof Number){
					Number num= (Number) content;
					// Only a positive infinite value exceeds Double.MAX_VALUE; it is written as
					// text, since BigDecimal cannot parse "Infinity".
					if(num.doubleValue() > Double.MAX_VALUE){
						cell.setCellValue(content.toString());
					}else{
						// Other numbers go through their string form into BigDecimal and back to
						// double, and the cell is then marked numeric, so the string type set
						// earlier remains only on non-numeric cells.
						BigDecimal decimal=new BigDecimal(String.valueOf(content));
						cell.setCellValue(decimal.doubleValue());
						cell.setCellType(CellType.NUMERIC);
					}
				}else{
					cell.setCellValue(content.toString());
				}
			}
			
		}
	}
	
	/**
	 * Two-header export of the whole table through the save dialog, starting at column 0 and item
	 * 0.
	 */
	public static <T> void writeTwoHeadExcel(TableView<T> table,String name) throws Exception{
		writeTwoHeadExcel(table, name, 0, 0);
	}
	
	
	public static <T> void writeHisTwoHeadExcel(TableView<T> table, List<T> list, Map<String, String> reactMap,
			File file) throws Exception {
		// Always copies list into a new ArrayList, then writes a two-header workbook to file
		// without a dialog.
		writeTwoHeadExcel(table, new ArrayList<T>(list), reactMap, file);}
	
	
	/**
	 * Uses the same 60000-items-per-sheet split as the single-header export, but two header rows
	 * come first, so item i of the slice goes to row i+2. flag is true only for the first item of
	 * each sheet, which makes creatCell write that sheet's headers and merges exactly once. An
	 * empty slice therefore leaves both header rows empty.
	 */
	private static <T> void writeTwoHeadExcel(TableView<T> table, List<T> list, Map<String, String> reactMap,
			File file) throws Exception {

		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		// cellStyle centers merged group titles in the header; cellStyle2 gives data cells the
		// text format.
		HSSFCellStyle cellStyle2 = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		HSSFDataFormat df = workbook.createDataFormat();
		cellStyle2.setDataFormat(df.getFormat("@"));
		for (int n = 0; n <= list.size() / 60000; n++) {
			boolean flag = true;
			HSSFSheet spreadsheet = workbook.createSheet("sheet"+n);
			HSSFRow rowHeadOne = spreadsheet.createRow((short) 0);
			HSSFRow rowHeadTwo = spreadsheet.createRow((short) 1);

			// 创建非header行
			int start = n * 60000;
			int end = Math.min(list.size(), (n + 1) * 60000);
			List<T> listData = list.subList(start, end);

			for (int i = 0; i < listData.size(); i++) {
				// columnIndex restarts at 0 for each row; creatCell advances its own copy as it
				// places cells.
				int columnIndex = 0;
				HSSFRow row = spreadsheet.createRow(i + 2);
				creatCell(table, reactMap, cellStyle, cellStyle2, flag, spreadsheet, rowHeadOne, rowHeadTwo, listData, i,
						columnIndex, row);
				flag = false;
			}

		}
		outPutFile(workbook, file);

	}

	/**
	 * Fills data row i of listData and, when flag is set, the two header rows. A top-level column
	 * with no children takes one cell, with its title merged down rows 0-1. A grouped column takes
	 * one cell per child, with its title in row 0 over the first child and the child titles in row
	 * 1. Values come from reactMap and getters as in the single-header version, except that the
	 * serial number is i+1 because i starts at 0.
	 */
	private static <T> void creatCell(TableView<T> table, Map<String, String> reactMap, HSSFCellStyle cellStyle,
			HSSFCellStyle cellStyle2, boolean flag, HSSFSheet spreadsheet, HSSFRow rowHeadOne, HSSFRow rowHeadTwo,
			List<T> listData, int i, int columnIndex, HSSFRow row) throws IllegalAccessException, InvocationTargetException {
		for (int r=0;r<table.getColumns().size();r++) {
			if(!table.getColumns().get(r).isVisible())
				continue;
			ObservableList<TableColumn<T, ?>> listColumn=table.getColumns().get(r).getColumns();
			if(listColumn.size()==0) {
				String colId=table.getColumns().get(r).getId();
				Cell cell = row.createCell(columnIndex);
				cell.setCellStyle(cellStyle2);
				cell.setCellType(CellType.STRING);
				if (flag) {
					rowHeadOne.createCell(columnIndex).setCellValue(table.getColumns().get(r).getText());
					spreadsheet.addMergedRegion(new CellRangeAddress(0, 1, columnIndex, columnIndex));
					rowHeadOne.getCell(columnIndex).setCellStyle(cellStyle);
				
				}
				// Advanced before the value is chosen, so the continue taken for an empty mapping
				// still moves on to the next cell.
				columnIndex++;
				if(reactMap.get(colId)==null)
					cell.setCellValue(i+1);
				else {
					//注意如果列为空时 跳过，继续遍历 但是跳过的对象要设定其值为“”
					if(reactMap.get(colId).isEmpty()){
						cell.setCellValue("");
						continue;
					}
					Method method=null;
					try {
						method = listData.get(i).getClass().getMethod("get"+reactMap.get(colId));
					} catch (NoSuchMethodException e) {
						cell.setCellValue("");
						e.printStackTrace();
						continue;
					} catch (SecurityException e) {
						cell.setCellValue("");
						e.printStackTrace();
						continue;
					}
					Object content =method.invoke(listData.get(i));
					if (content == null) {
						cell.setCellValue("");
					} else if (content instanceof Number) {
						Number num = (Number) content;
						if (num.doubleValue() > Double.MAX_VALUE) {
							cell.setCellValue(content.toString());
						} else {
							BigDecimal decimal = new BigDecimal(String.valueOf(content));
							cell.setCellValue(decimal.doubleValue());
							cell.setCellType(CellType.NUMERIC);
						}
					} else {
						cell.setCellValue(content.toString());
					}
				}
				
				continue;
				
			}
			// Example: a group at columnIndex 3 with children A and B fills cells 3 and 4, puts
			// its title in row 0 cell 3 and a blank in cell 4, merges row 0 cells 3-4, and then
			// columnIndex becomes 5. A group with one child gets no merge and no centered style.
			for(int x=0;x<listColumn.size();x++) {
				String colId=listColumn.get(x).getId();
				Cell cell = row.createCell(x+columnIndex);
				cell.setCellStyle(cellStyle2);
				cell.setCellType(CellType.STRING);
				if (flag) {
					if (x == 0) {
						rowHeadOne.createCell(x + columnIndex).setCellValue(table.getColumns().get(r).getText());
					} else {
						rowHeadOne.createCell(x + columnIndex).setCellValue("");
					}

					rowHeadTwo.createCell(x + columnIndex).setCellValue(listColumn.get(x).getText());

					if (x != 0&&x==listColumn.size() - 1) {
						spreadsheet.addMergedRegion(new CellRangeAddress(0, 0, columnIndex, x + columnIndex));
						rowHeadOne.getCell(columnIndex).setCellStyle(cellStyle);
					} 
				}
				// 注意如果列为空时 跳过，继续遍历 但是跳过的对象要设定其值为“”
				if(reactMap.get(colId)==null)
					cell.setCellValue(i+1);
				else {
					if(reactMap.get(colId).isEmpty()){
						cell.setCellValue("");
						continue;
					}
					
					Method method=null;
					try {
						method = listData.get(i).getClass().getMethod("get"+reactMap.get(colId));
					} catch (NoSuchMethodException e) {
						cell.setCellValue("");
						e.printStackTrace();
						continue;
					} catch (SecurityException e) {
						cell.setCellValue("");
						e.printStackTrace();
						continue;
					}
					Object content =method.invoke(listData.get(i));
					if (content == null) {
						cell.setCellValue("");
					} else if (content instanceof Number) {
						Number num = (Number) content;
						if (num.doubleValue() > Double.MAX_VALUE) {
							cell.setCellValue(content.toString());
						} else {
							BigDecimal decimal = new BigDecimal(String.valueOf(content));
							cell.setCellValue(decimal.doubleValue());
							cell.setCellType(CellType.NUMERIC);
						}
					} else {
						cell.setCellValue(content.toString());
					}
				}
			}
			columnIndex+=listColumn.size();
		
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> void writeExcel(TableView<T> table, String name, int from, int to) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFDataFormat df = workbook.createDataFormat();
		cellStyle.setDataFormat(df.getFormat("@"));
		// Same 60000-rows-per-sheet split as the list-based export, applied to table.getItems().
		for (int n = 0; n <= table.getItems().size() / 60000; n++) {
			HSSFSheet spreadsheet = workbook.createSheet("sheet" + (n));
			HSSFRow rowhead = spreadsheet.createRow((short) 0);
			int invisible = 0;
			for (int j = from; j < to + 1; j++) {
				if (table.getColumns().get(j).isVisible() == false) {
					invisible++;
					continue;
				}
				rowhead.createCell(j - from - invisible)
						.setCellValue(((TableColumn<T, ?>) table.getColumns().get(j)).getText());
			}
			int start = n * 60000;
			int end = Math.min(table.getItems().size(), (n + 1) * 60000);
			List<T> list = table.getItems().subList(start, end);

			for (int i = 1; i < list.size() + 1; i++) {
				rowhead = spreadsheet.createRow(i);
				int invisible1 = 0;
				for (int j = from; j < to + 1; j++) {
					if (table.getColumns().get(j).isVisible() == false) {
						invisible1++;
						continue;
					}
					Object ob = table.getColumns().get(j).getCellData(start + i - 1);
					if (ob == null)
						continue;
					if (ob.getClass().equals(Button.class) || ob.getClass().equals(ComboBox.class)
							|| ob.getClass().equals(ArrayList.class) || ob.getClass().equals(HBox.class)) {
						continue;
					}
					if (ob.getClass().equals(Label.class)) {
						continue;
					}
					if (ob instanceof Boolean) {
						continue;
					}
					// Numbers get no text style; finite values are stored as numeric cells and
					// positive infinity as text.
					if (ob instanceof Number) {
						Cell c = rowhead.createCell(j - from - invisible1);
						c.setCellType(CellType.STRING);
						double d = ((Number) ob).doubleValue();
						if (d > Double.MAX_VALUE) {
							c.setCellValue(ob.toString());
						} else {
							BigDecimal bd = new BigDecimal(Double.toString(d));
							c.setCellValue(bd.doubleValue());
							c.setCellType(CellType.NUMERIC);
						}
					} else {
						Cell c = rowhead.createCell(j - from - invisible1);
						// Only non-numeric values get the "@" text style here.
						c.setCellStyle(cellStyle);
						c.setCellValue(ob.toString());
					}
				}
			}
		}
		saveFilePlatForm(workbook, name);
	}

	/**
	 * 导出双表头表格
	 * 
	 * @param table
	 * @param name
	 * @param beginCol
	 * @param beginRow
	 * @throws Exception
	 */
	private static <T> void writeTwoHeadExcel(TableView<T> table, String name, int beginCol, int beginRow)
			throws Exception {
		// Builds a single sheet with no 60000-row split, reading values from the sub-columns'
		// getCellData. beginCol serves both as the first top-level column and as the first
		// sub-column inside each group. Item i goes to row i+2, so a beginRow above 0 leaves rows
		// 2 to beginRow+1 unwritten. Top-level columns without children add no cells, since only
		// sub-columns are visited. The workbook goes straight to saveFile, without the thread
		// hand-off of saveFilePlatForm.
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet spreadsheet = workbook.createSheet();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFCellStyle cellStyle2 = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		// Headers are written only while the first exported item, beginRow, is being processed.
		boolean flag = true;
		HSSFRow rowHeadOne = spreadsheet.createRow((short) 0);
		HSSFRow rowHeadTwo = spreadsheet.createRow((short) 1);
		HSSFRow row = null;
		for (int i = beginRow; i < table.getItems().size(); i++) {
			int totalNum = 0;
			row = spreadsheet.createRow(i + 2);
			for (int r = beginCol; r < table.getColumns().size(); r++) {
				if (!table.getColumns().get(r).isVisible())
					continue;
				ObservableList<TableColumn<T, ?>> list = table.getColumns().get(r).getColumns();
				for (int x = beginCol; x < list.size(); x++) {
					Object ob = list.get(x).getCellData(i);
					if (ob.getClass().equals(Button.class)) {
						row.createCell(x + totalNum).setCellValue(((Button) ob).getText());
					} else if (ob.getClass().equals(ComboBox.class)) {
						// ComboBoxes export their current value's toString and Buttons their text,
						// whereas the single-header exports leave such cells empty.
						row.createCell(x + totalNum).setCellValue(((ComboBox<?>) ob).getValue().toString());
					} else if (ob instanceof Number) {
						HSSFDataFormat df = workbook.createDataFormat();
						cellStyle2.setDataFormat(df.getFormat("@"));
						Cell c = row.createCell(x + totalNum);
						double d = ((Number) ob).doubleValue();
						if (d > Double.MAX_VALUE) {
							c.setCellValue(ob.toString());
						} else {
							BigDecimal bd = new BigDecimal(Double.toString(d));
							c.setCellValue(bd.doubleValue());
							c.setCellType(CellType.NUMERIC);
						}
					} else {
						row.createCell(x + totalNum).setCellValue(ob.toString());
					}

					if (flag) {
						if (x == beginCol) {
							rowHeadOne.createCell(x + totalNum).setCellValue(table.getColumns().get(r).getText());
						} else {
							rowHeadOne.createCell(x + totalNum).setCellValue("");
						}

						rowHeadTwo.createCell(x + totalNum).setCellValue(list.get(x).getText());

						// On the last sub-column, the title cell at totalNum is merged across the
						// whole group and centered; totalNum then grows by the group size, so the
						// next group starts right after it.
						if (x == list.size() - 1) {
							spreadsheet.addMergedRegion(new CellRangeAddress(0, 0, totalNum, x + totalNum));
							rowHeadOne.getCell(totalNum).setCellStyle(cellStyle);
						}
					}
				}
				totalNum += list.size();
			}
			flag = false;
		}
		saveFile(workbook, name);
	}

	/**
	 * Exports from column 0 and item 0 with a header layout that allows both plain and grouped
	 * top-level columns, saved through saveFile.
	 */
	public static <T> void writeOneOrTwoHeadExcel(TableView<T> table, String name) throws Exception {
		writeOneOrTwoHeadExcel(table, name, 0, 0);
	}

	/**
	 * Single-sheet export in which each top-level column may be plain or grouped. A plain column
	 * takes one cell, with its title merged over rows 0-1. A group takes one cell per sub-column,
	 * with its title merged across row 0 and centered, and the sub-column titles in row 1.
	 * totalNum is the next free cell in the current row and restarts at 0 for each item;
	 * setItemCellValue converts every value.
	 */
	private static <T> void writeOneOrTwoHeadExcel(TableView<T> table, String name, int beginCol, int beginRow)
			throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet spreadsheet = workbook.createSheet();

		HSSFCellStyle styleCenter = workbook.createCellStyle();
		styleCenter.setAlignment(HorizontalAlignment.CENTER);
		HSSFDataFormat df = workbook.createDataFormat();
		HSSFCellStyle styleString = workbook.createCellStyle();
		styleString.setDataFormat(df.getFormat("@"));

		HSSFRow rowHeadOne = spreadsheet.createRow((short) 0);
		HSSFRow rowHeadTwo = spreadsheet.createRow((short) 1);
		HSSFRow row = null;
		boolean flag = true;
		for (int i = beginRow; i < table.getItems().size(); i++) {
			int totalNum = 0;
			row = spreadsheet.createRow(i + 2);
			for (int r = beginCol; r < table.getColumns().size(); r++) {
				if (!table.getColumns().get(r).isVisible()) {
					continue;
				}
				ObservableList<TableColumn<T, ?>> list = table.getColumns().get(r).getColumns();
				TableColumn<T, ?> columnOne = table.getColumns().get(r);
				// A null or empty child list marks a plain column. Example: a plain column
				// followed by a two-child group puts the plain value in cell 0 and the children in
				// cells 1 and 2, and merges row 0 cells 1-2.
				if (list == null || list.isEmpty()) {
					if (flag) {
						rowHeadOne.createCell(totalNum).setCellValue(columnOne.getText());
						spreadsheet.addMergedRegion(new CellRangeAddress(0, 1, totalNum, totalNum));
					}
					setItemCellValue(workbook, row, totalNum, columnOne.getCellData(i), styleString);
					totalNum += 1;
					continue;
				}
				if (flag) {
					rowHeadOne.createCell(totalNum).setCellValue(columnOne.getText());
					int lastCol = totalNum + list.size() - 1;
					spreadsheet.addMergedRegion(new CellRangeAddress(0, 0, totalNum, lastCol));
					rowHeadOne.getCell(totalNum).setCellStyle(styleCenter);
				}

				for (int x = beginCol; x < list.size(); x++) {
					TableColumn<T, ?> columnTwo = list.get(x);
					if (flag) {
						rowHeadTwo.createCell(x + totalNum).setCellValue(columnTwo.getText());
						
					}
					setItemCellValue(workbook, row, x + totalNum, columnTwo.getCellData(i), styleString);
				}
				totalNum += list.size();
			}
			flag = false;
		}
		saveFile(workbook, name);
	}

	/**
	 * Writes one data cell with the text style and converts cellData to a value. Null and any List
	 * give a blank, a Button gives its text, and a ComboBox gives its current value's toString. A
	 * Number gives a numeric value, or text for positive infinity, and anything else gives its
	 * toString. These checks use instanceof, so subclasses match too, unlike the exact-class
	 * checks in the other exports.
	 */
	private static void setItemCellValue(HSSFWorkbook workbook, HSSFRow row, int cellIndex, Object cellData,
			HSSFCellStyle styleString) {
		Cell cell = row.createCell(cellIndex);
		cell.setCellStyle(styleString);
		if (cellData == null) {
			cell.setCellValue("");
		} else if (cellData instanceof List<?>) {
			cell.setCellValue("");
		} else if (cellData instanceof Button) {
			cell.setCellValue(((Button) cellData).getText());
		} else if (cellData instanceof ComboBox) {
			cell.setCellValue(((ComboBox<?>) cellData).getValue().toString());
		} else if (cellData instanceof Number) {
			double d = ((Number) cellData).doubleValue();
			if (d > Double.MAX_VALUE) {
				cell.setCellValue(cellData.toString());
			} else {
				// Passing the value through Double.toString and BigDecimal leaves it as the double
				// prints, e.g. 0.1 stays 0.1; the cell is then switched to the numeric type.
				BigDecimal bd = new BigDecimal(Double.toString(d));
				cell.setCellValue(bd.doubleValue());
				cell.setCellType(CellType.NUMERIC);
			}
		} else {
			cell.setCellValue(cellData.toString());
		}
	}

	/**
	 * 购篮统计表导出
	 * 
	 * @param table
	 * @param name
	 * @param beginCol
	 * @param beginRow
	 * @param colAbWeight
	 * @param colPct
	 * @throws Exception
	 */
	public static <T> void basketWriteTwoHeadExcel(TableView<T> table, String name, int beginCol, int beginRow,
			TableColumn<T, Number> colAbWeight, TableColumn<T, Number> colPct) throws Exception {
		// Same layout as the dialog-based two-header export, but every number is stored as a
		// string. Values in the colAbWeight column get a percent sign after their BigDecimal form.
		// Values in the colPct column are formatted by StringUtils.toPriceStr with 2 and then
		// given a percent sign. Other numbers are written in their BigDecimal form. Columns are
		// matched by id, so both passed columns need non-null ids.
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet spreadsheet = workbook.createSheet();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		boolean flag = true;
		HSSFRow rowHeadOne = spreadsheet.createRow((short) 0);
		HSSFRow rowHeadTwo = spreadsheet.createRow((short) 1);
		HSSFRow row = null;
		for (int i = beginRow; i < table.getItems().size(); i++) {
			int totalNum = 0;
			row = spreadsheet.createRow(i + 2);
			for (int r = beginCol; r < table.getColumns().size(); r++) {
				if (!table.getColumns().get(r).isVisible())
					continue;
				ObservableList<TableColumn<T, ?>> list = table.getColumns().get(r).getColumns();
				for (int x = beginCol; x < list.size(); x++) {
					Object ob = list.get(x).getCellData(i);
					if (ob.getClass().equals(Button.class)) {
						row.createCell(x + totalNum).setCellValue(((Button) ob).getText());
					} else if (ob.getClass().equals(ComboBox.class)) {
						row.createCell(x + totalNum).setCellValue(((ComboBox<?>) ob).getValue().toString());
					} else if (ob instanceof Number) {
						Cell c = row.createCell(x + totalNum);
						// The numeric type set here does not last: each branch below stores a
						// String, which makes the cell a text cell.
						c.setCellType(CellType.NUMERIC);
						double d = ((Number) ob).doubleValue();
						BigDecimal bd = new BigDecimal(Double.toString(d));
						// Example: 12.5 in the colAbWeight column becomes "12.5%".
						if (colAbWeight.getId().equals(list.get(x).getId())) {
							c.setCellValue(bd.toString() + "%");
						} else if (colPct.getId().equals(list.get(x).getId())) {
							String percent = StringUtils.toPriceStr(Double.parseDouble(bd.toString()), 2);
							c.setCellValue(percent + "%");
						} else {
							c.setCellValue(bd.toString());
						}
					} else {
						row.createCell(x + totalNum).setCellValue(ob.toString());
					}

					if (flag) {
						if (x == beginCol) {
							rowHeadOne.createCell(x + totalNum).setCellValue(table.getColumns().get(r).getText());
						} else {
							rowHeadOne.createCell(x + totalNum).setCellValue("");
						}

						rowHeadTwo.createCell(x + totalNum).setCellValue(list.get(x).getText());

						if (x == list.size() - 1) {
							spreadsheet.addMergedRegion(new CellRangeAddress(0, 0, totalNum, x + totalNum));
							rowHeadOne.getCell(totalNum).setCellStyle(cellStyle);
						}
					}
				}
				totalNum += list.size();
			}
			flag = false;
		}
		saveFile(workbook, name);
	}

	/**
	 * Shows a save dialog for the workbook and writes it to the chosen file. The starting folder
	 * comes from cache.txt, whose whole content, decoded with the platform charset, is used as a
	 * path only if that path exists. A name without a dot gets ".xls" appended, and the text after
	 * the last dot picks the preselected filter: "report" becomes "report.xls" with the XLS
	 * filter, while "a.tar.gz" falls back to ALL. Cancelling writes nothing, but the workbook is
	 * closed either way.
	 */
	private static void saveFile(HSSFWorkbook workbook, String name) throws Exception {
		FileChooser chooser = new FileChooser();
		File cacheFile = new File("cache.txt");
		if (cacheFile.exists()) {
			try (InputStream inputStream = new FileInputStream(cacheFile);) {
				byte b[] = new byte[(int)cacheFile.length()];
				inputStream.read(b);
				File dire = new File(new String(b));
				if (dire.exists()) {
					chooser.setInitialDirectory(dire);
				}
			} catch (Exception e1) {
				throw e1;
			}
		}
		int lastIndexOf = name.lastIndexOf(".");
		if (lastIndexOf == -1) {
			name += ".xls";
		}
		lastIndexOf = name.lastIndexOf(".");
		String format = name.substring(lastIndexOf + 1, name.length());
		extensionFilters(chooser, format);

		chooser.setInitialFileName(name);
		File file = chooser.showSaveDialog(null);
		FileOutputStream out = null;
		try {
			if (file != null) {
				out = new FileOutputStream(file);
				workbook.write(out);
				workbook.close();
			}
		} catch (Exception e1) {
			throw e1;
		} finally {
			if (out != null)
				out.close();
			if (workbook != null)
				workbook.close();
		}
		
		// After a successful write, the chosen file's parent folder replaces the cache content for
		// the next dialog.
		if (file != null) {
			try (OutputStream cacheOut = new FileOutputStream(cacheFile);) {
				byte b[] = file.getParent().getBytes();
				cacheOut.write(b);
			} catch (Exception e1) {
				throw e1;
			}
		}
	}
	
	
	/**
	 * 导出文件
	 * @param name
	 * @return
	 */
	public static File saveFile(String name) {
		// Only asks for a target file and returns it, or null on cancel; nothing is written to the
		// file here. A name without a dot is taken whole as its extension, and the XLS filter set
		// next overrides whatever extensionFilters picked. Errors while reading or writing
		// cache.txt are logged rather than thrown.
		FileChooser chooser = new FileChooser();
		int lastIndexOf = name.lastIndexOf(".");
		String format = name.substring(lastIndexOf + 1, name.length());
		extensionFilters(chooser, format);
		chooser.selectedExtensionFilterProperty().set(filter.get(ExcelUtils.XLS));//默认为XLS格式
		File cacheFile = new File("cache.txt");
		if (cacheFile.exists()) {
			try (InputStream inputStream = new FileInputStream(cacheFile);){
				byte b[] = new byte[(int)cacheFile.length()];
				inputStream.read(b);
				File dire = new File(new String(b));
				if (dire.exists()) {
					chooser.setInitialDirectory(dire);
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		chooser.setInitialFileName(name);
		File file = chooser.showSaveDialog(null);

		if (file != null) {
			try (OutputStream cacheOut = new FileOutputStream(cacheFile);){
				byte b[] = file.getParent().getBytes();
				cacheOut.write(b);
			} catch (Exception e1) {
				logger.error(e1, e1);
			}
		}

		return file;
	}

	/**
	 * Writes the workbook to a given file without a dialog; a null file writes nothing. The
	 * workbook is closed in every case, and a write error is rethrown after the stream has been
	 * closed.
	 */
	private static void outPutFile(HSSFWorkbook workbook, File file) throws Exception {
		FileOutputStream out = null;
		try {
			if (file != null) {
				out = new FileOutputStream(file);
				workbook.write(out);
				workbook.close();
			}
		} catch (Exception e1) {
			throw e1;
		} finally {
			if (out != null)
				out.close();
			if (workbook != null)
				workbook.close();
		}
	}
	
	/**
	 * Adds every registered filter in the map's iteration order, which HashMap leaves unspecified.
	 * It then preselects the filter for the upper-cased extension, e.g. "xlsx" selects XLSX and
	 * "gz" falls back to ALL. Each caller passes a fresh chooser, so no dialog gets its filters
	 * twice.
	 */
	private static void extensionFilters(FileChooser chooser, String fileformat) {
		for(String key : filter.keySet()) {
			chooser.getExtensionFilters().add(filter.get(key));
		}
		
		ExtensionFilter value = filter.get(fileformat.toUpperCase());
		if(value == null) {
			value = filter.get(ExcelUtils.ALL);
		}
		chooser.selectedExtensionFilterProperty().set(value);
	}
	
	/**
	 * Copies stream into a file chosen in the dialog, 1024 bytes at a time. Cancelling throws
	 * MException with code 1 before anything is read, leaving the stream open. Once copying
	 * starts, both the given stream and the output are closed in finally, so the caller hands over
	 * ownership of the stream. The chosen folder is then cached, as in the workbook variant.
	 */
	public static void saveFile(InputStream stream, String name) throws Exception, MException {
		FileChooser chooser = new FileChooser();
		chooser.setInitialFileName(name);
		File cacheFile = new File("cache.txt");
		if (cacheFile.exists()) {
			try (InputStream inputStream = new FileInputStream(cacheFile);){
				byte b[] = new byte[(int)cacheFile.length()];
				inputStream.read(b);
				File dire = new File(new String(b));
				if (dire.exists()) {
					chooser.setInitialDirectory(dire);
				}
			} catch (Exception e1) {
				throw e1;
			}
		}
		int lastIndexOf = name.lastIndexOf(".");
		String format = name.substring(lastIndexOf + 1, name.length());
		extensionFilters(chooser, format);
		File file = chooser.showSaveDialog(null);
		if (file == null) {
			throw new MException(1, "取消下载");
		}
		OutputStream outputStream = new FileOutputStream(file);
		int len = -1;
		try {
			byte[] bytes = new byte[1024];
			while ((len = stream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, len);
			}
			outputStream.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			if (stream != null) {
				stream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		if (file != null) {
			try (OutputStream cacheOut = new FileOutputStream(cacheFile);){
				byte b[] = file.getParent().getBytes();
				cacheOut.write(b);
			} catch (Exception e1) {
				throw e1;
			}
		}
	}
	
	/**
	 * Writes the whole byte array to a file chosen in the dialog and returns that file. Cancelling
	 * throws MException with code 1, so the returned file is never null; the folder is cached
	 * afterwards, as in the other dialog methods.
	 */
	public static File saveFile(byte[] bytes, String name) throws Exception, MException {
		FileChooser chooser = new FileChooser();
		chooser.setInitialFileName(name);
		
		int lastIndexOf = name.lastIndexOf(".");
		String format = name.substring(lastIndexOf + 1, name.length());
		extensionFilters(chooser, format);
		
		File cacheFile = new File("cache.txt");
		if (cacheFile.exists()) {
			try (InputStream inputStream = new FileInputStream(cacheFile);){
				byte b[] = new byte[(int)cacheFile.length()];
				inputStream.read(b);
				File dire = new File(new String(b));
				if (dire.exists()) {
					chooser.setInitialDirectory(dire);
				}
			} catch (Exception e1) {
				throw e1;
			}
		}
		File file = chooser.showSaveDialog(null);
		if (file == null) {
			throw new MException(1, "取消下载");
		}
		OutputStream outputStream = new FileOutputStream(file);
		try {
			outputStream.write(bytes);
			outputStream.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
		if (file != null) {
			try (OutputStream cacheOut = new FileOutputStream(cacheFile);){
				byte b[] = file.getParent().getBytes();
				cacheOut.write(b);
			} catch (Exception e1) {
				throw e1;
			}
		}
		return file;
	}

	/**
	 * Exports dataList rather than the table's items, using the table only for header titles and
	 * column ids. Each id is capitalized into a getter name, e.g. id "price" calls getPrice() on
	 * the item. No cell is written for empty ids, missing or failing getters, null results, or
	 * Button, ComboBox and HBox results. Every column is exported, hidden ones included, so cell j
	 * always matches column j; sheets split at 60000 rows and saving goes through
	 * saveFilePlatForm.
	 */
	public static <T> void writeExcel(TableView<T> table, List<?> dataList, String name) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFDataFormat df = workbook.createDataFormat();
		cellStyle.setDataFormat(df.getFormat("@"));
		for (int n = 0; n <= dataList.size() / 60000; n++) {
			HSSFSheet spreadsheet = workbook.createSheet("sheet" + (n));
			HSSFRow rowhead = spreadsheet.createRow((short) 0);
			for (int j = 0; j < table.getColumns().size(); j++) {
				rowhead.createCell(j)
						.setCellValue(((TableColumn<T, ?>) table.getColumns().get(j)).getText());
			}
			int start = n * 60000;
			int end = Math.min(dataList.size(), (n + 1) * 60000);
			List<?> list = dataList.subList(start, end);

			for (int i = 1; i <= list.size(); i++) {
				rowhead = spreadsheet.createRow(i);
				for (int j = 0; j < table.getColumns().size(); j++) {

					Object ob = null;
					Class<? extends Object> forName = list.get(i - 1).getClass();
					try {
						// Skipping empty ids here keeps capitalize from being given a name with no
						// first character.
						if (StringUtils.isEmpty(table.getColumns().get(j).getId()))
							continue;
						Method m = forName.getMethod("get" + capitalize(table.getColumns().get(j).getId()));
						ob = m.invoke(list.get(i - 1));
					} catch (NoSuchMethodException | SecurityException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
					 if (ob == null 
							|| ob.getClass().equals(Button.class)
							|| ob.getClass().equals(ComboBox.class)
							|| ob.getClass().equals(HBox.class))
						continue;
					if (ob instanceof Number) {
						Cell c = rowhead.createCell(j);
						c.setCellType(CellType.STRING);
						double d = ((Number) ob).doubleValue();
						if (d > Double.MAX_VALUE) {
							c.setCellValue(ob.toString());
						} else {
							BigDecimal bd = new BigDecimal(Double.toString(d));
							c.setCellValue(bd.doubleValue());
							c.setCellType(CellType.NUMERIC);
						}
					} else {
						Cell c = rowhead.createCell(j);
						c.setCellStyle(cellStyle);
						c.setCellValue(ob.toString());
					}
				}
			}
		}
		saveFilePlatForm(workbook, name);
	}

	/**
	 * Runs saveFile on the JavaFX application thread, which is recognized by its thread name. On
	 * that thread it saves directly and lets exceptions propagate. From any other thread it queues
	 * the save with Platform.runLater; a failure is logged and returned as an MEvent with code -1,
	 * then rethrown here as an Exception carrying the event's description. Code 1 means success,
	 * and a cancelled dialog also counts as success.
	 */
	private static void saveFilePlatForm(HSSFWorkbook workbook, String name) throws Exception {
		Thread thread = Thread.currentThread();
		if(thread.getName().equals("JavaFX Application Thread")) {//FX线程
			saveFile(workbook, name);
			return;
		} else {
			FutureTask<MEvent> saveTask = new FutureTask<>(() -> {
				try {
					saveFile(workbook, name);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return new MEvent(-1, "导出失败," + e.getMessage());
				}
				return new MEvent(1, "导出成功");
			});
			Platform.runLater(saveTask);
			// get() blocks until the FX thread has run the task; the FX-thread case is handled
			// first because waiting there would block the very thread that must run the task.
			MEvent res = saveTask.get();
			if(res.getCode() != 1){
				throw new Exception(res.getDesc());
			}
		}
	}

	/**
	 * Upper-cases the first character only when it is an ASCII lower-case letter, by subtracting
	 * 32 (e.g. 'p', 97, becomes 'P', 65); other characters and the rest of the name are unchanged.
	 * name must contain at least one character.
	 */
	public static String capitalize(String name) {
		char[] ch = name.toCharArray();
		if (ch[0] >= 'a' && ch[0] <= 'z') {
			ch[0] = (char) (ch[0] - 32);
		}
		return String.valueOf(ch);
	}
}
