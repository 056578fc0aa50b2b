/*
 * Exports the bond orders in the order table to an .xls workbook and saves it to a file the user
 * picks. The first row is a grey header. Each order whose reference item has type BOND then gets
 * one row, and each cell is filled by matching its header label to a fixed value, a blank, or a
 * field of the order. Columns are autosized before the save dialog opens. If the dialog is
 * cancelled, the workbook is closed and nothing is written.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.stage.FileChooser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;

public class BondOrderPart extends CcsOrderPart {
	private static final Logger logger = LogManager.getLogger(BondOrderPart.class);

	@Override
	public void initialize() {
		super.initialize();
	}

	@FXML
	public void superExcel() {
		// Order dates are parsed with the first pattern and written out with the second, so the
		// trade-date column turns an eight-digit yyyyMMdd string into slash-separated form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet spreadsheet = workbook.createSheet();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		HSSFRow row = null;
		row = spreadsheet.createRow(0);
		String[] head = { "内部证券账户代码", "外部证券账户代码", "对手内部证券账户代码", "外部成交编号", "内部账户交易员", "核算日期", "交易员", "交易对手", "交易市场",
				"执行市场", "交易日期", "交易方向", "债券代码", "交易面额(万元)", "结算金额(元)", "清算速度", "首期净价(元)", "首期全价(元)", "首期结算方式", "到期收益率", "行权收益率", "结算费用(元)",
				"备注", "交易费用(元)", "复核人", "合并约定号", "中介机构", "中介费用", "报价方式", "报价发起方" };
		for (int j = 0; j < head.length; j++) {
			HSSFCell cell = row.createCell(j);
			cell.setCellValue(head[j]);
			cell.setCellStyle(cellStyle);
		}
		// Counts rows already written, starting just under the header. Only BOND rows advance it,
		// so skipped orders leave no empty rows in the sheet.
		int index = 1;
		for (int i = 0; i < tableOrder.getItems().size(); i++) {
			ObservableList<CcsOrder> list = tableOrder.getItems();
			CcsOrder ccsOrder = list.get(i);
			ccsOrder.getInstrument().getSecType();
			// The reference item is looked up by raw market code and security id. An order with no
			// reference item, or one whose type is not BOND, produces no row.
			RefItem ref = this.refMng.getItem(ccsOrder.getInstrument().getMarket().getRaw(),
					ccsOrder.getInstrument().getSecId());
			if (ref != null) {
				if ("BOND".equals(ref.getType())) {
					row = spreadsheet.createRow(index);
					String date = ccsOrder.getOrdDate();
					Date d = null;
					// If parsing fails, the error is logged and d stays null.
					try {
						d = sdf.parse(date);
					} catch (ParseException e) {
						logger.error(e, e);
					}
					// Cell content is chosen by header text, so renaming a label in head without
					// changing the matching branch leaves that column's cell uncreated.
					for (int j = 0; j < head.length; j++) {
						if (head[j].equals("内部证券账户代码")) {
							row.createCell(j).setCellValue("ZQ004");
						} else if (head[j].equals("外部证券账户代码")) {
							row.createCell(j).setCellValue(ccsOrder.getExtSecAccntId());
						} else if (head[j].equals("对手内部证券账户代码")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("外部成交编号")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("内部账户交易员")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("核算日期")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("交易员")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("交易对手")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("交易市场")) {
							row.createCell(j).setCellValue(ccsOrder.getInstrument().getMarket().getValue());
						} else if (head[j].equals("执行市场")) {
							row.createCell(j).setCellValue(
									ccsOrder.getInstrument().getMarket().getValue() + "竞价系统");
						} else if (head[j].equals("交易日期")) {
							row.createCell(j).setCellValue(sdf2.format(d));
						} else if (head[j].equals("交易方向")) {
							row.createCell(j).setCellValue("现券" + ccsOrder.getSide().getValue());
						} else if (head[j].equals("债券代码")) {
							row.createCell(j).setCellValue(ccsOrder.getInstrument().getSecId());
						} else if (head[j].equals("交易面额(万元)")) {
							// Converts order quantity into face amount in units of ten thousand.
							// XSHG multiplies by 1000 and XSHE by 100, so a quantity of 50 gives 5
							// on XSHG and 0.5 on XSHE. Any other market gets no cell.
							if (ccsOrder.getInstrument().getMarket().getRaw().equals("XSHG")) {
								row.createCell(j).setCellValue(ccsOrder.getOrderQty() * 1000d / 10000d);
							} else if (ccsOrder.getInstrument().getMarket().getRaw().equals("XSHE")) {
								row.createCell(j).setCellValue(ccsOrder.getOrderQty() * 100d / 10000d);
							}
						} else if (head[j].equals("结算金额(元)")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("清算速度")) {
							row.createCell(j).setCellValue("T+0");
						} else if (head[j].equals("首期净价(元)")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("首期全价(元)")) {
							row.createCell(j).setCellValue(ccsOrder.getPrice());
						} else if (head[j].equals("首期结算方式")) {
							row.createCell(j).setCellValue("DVP");
						} else if (head[j].equals("到期收益率")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("行权收益率")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("结算费用(元)")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("备注")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("交易费用(元)")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("复核人")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("合并约定号")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("中介机构")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("中介费用")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("报价方式")) {
							row.createCell(j).setCellValue("");
						} else if (head[j].equals("报价发起方")) {
							row.createCell(j).setCellValue("");
						}
					}
					index++;
				}
			}
		}
		// Autosizing runs after every row is written, so each width fits the data as well as the
		// header.
		for (int j = 0; j < head.length; j++) {
			spreadsheet.autoSizeColumn(j);
		}
		FileChooser chooser = new FileChooser();
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("excel files (*.xls)", new String[] { ".xls" });
		chooser.getExtensionFilters().add(filter);
		chooser.setInitialFileName("现券买卖(可转债卖出)");
		// With a null owner the dialog is not tied to a window. A null result means the user
		// cancelled.
		File file = chooser.showSaveDialog(null);
		try {
			if (file != null) {
				FileOutputStream out = new FileOutputStream(file);
				workbook.write(out);
				workbook.close();
				out.close();
			} else {
				workbook.close();
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
	}
}
