/*
 * Convertible-bond order tab that adds an Excel export of subscription orders. superExcel writes
 * an 18-column grey header, then one row for each table order whose side raw value is "200". Each
 * cell is chosen by matching its header text. The internal account is fixed, several columns stay
 * empty, and the confirmation date is the trade date plus three weekdays. A save dialog then picks
 * the .xls target, and the workbook is closed even when the dialog is cancelled.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.CcsOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

/**
 * 可转债专用页签
 */
public class ConvertibleOrderPart extends CcsOrderPart{
	
	private static final Logger logger = LogManager.getLogger( ConvertibleOrderPart.class);
	@Override
	public void initialize() {
		super.initialize();
	}
	@FXML
	public void superExcel() {
		// Order dates are parsed as yyyyMMdd and written out as yyyy/MM/dd.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet spreadsheet = workbook.createSheet();
		
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		HSSFRow row = null;
		row = spreadsheet.createRow(0);
		
		String[] head = {"内部证券账户代码","外部证券账户代码","交易日期","交易市场","交易对手","对手方银行账号",
				"交易员","执行市场","金融工具代码","交易方向","价格(元)","交易面额(万)",	"确认日期","预计持有到期日","备注",
				"复核人","中介机构","中介费用"};
		for (int j = 0; j < head.length; j++) {
			HSSFCell cell = row.createCell(j);
            cell.setCellValue(head[j]);
            cell.setCellStyle(cellStyle);
		}
		// Sheet row for the next exported order, advanced only for exported orders, so the data
		// rows have no gaps.
		int index = 1;
		for (int i = 0; i < tableOrder.getItems().size(); i++) {
			ObservableList<CcsOrder> list = tableOrder.getItems(); 
			CcsOrder ccsOrder = list.get(i);
			if("200".equals(ccsOrder.getSide().getRaw())){
				row = spreadsheet.createRow(index);
                //遍历集合数据，产生数据行
				String date = ccsOrder.getOrdDate();
				Date d = null;
				// On a parse failure the error is only logged and d stays null, yet both date
				// columns format d.
				try {
					d = sdf.parse(date);
				} catch (ParseException e) {
					logger.error(e,e);
				}
				
				for (int j = 0; j < head.length; j++) {
					// Branches are chosen by comparing header text, so renaming a header means
					// changing the matching branch too.
					if(head[j].equals("内部证券账户代码")){//内部证券账户代码//目前默认为ZQ004
						row.createCell(j).setCellValue("ZQ004");
					}else if(head[j].equals("外部证券账户代码")){//外部证券账户代码
						row.createCell(j).setCellValue(ccsOrder.getExtSecAccntId());
					}else if(head[j].equals("交易日期")){//交易日期
						row.createCell(j).setCellValue(sdf2.format(d));
					}else if(head[j].equals("交易市场")){//交易市场
						row.createCell(j).setCellValue(ccsOrder.getInstrument().getMarket().getValue());
					}else if(head[j].equals("交易对手")){//交易对手//没有相关字段-
						row.createCell(j).setCellValue("");
					}else if(head[j].equals("对手方银行账号")){//对手方银行账号//没有相关字段-
						row.createCell(j).setCellValue("");
					}else if(head[j].equals("交易员")){//交易员//没有相关字段-
						row.createCell(j).setCellValue("");
					}else if(head[j].equals("执行市场")){//执行市场
						row.createCell(j).setCellValue(ccsOrder.getInstrument().getMarket().getValue()+"竞价系统");
					}else if(head[j].equals("金融工具代码")){//金融工具代码
						row.createCell(j).setCellValue(ccsOrder.getInstrument().getSecId());
					}else if(head[j].equals("交易方向")){//交易方向
						row.createCell(j).setCellValue("认购");
					}else if(head[j].equals("价格(元)")){//价格
						row.createCell(j).setCellValue(ccsOrder.getPrice());
					}else if(head[j].equals("交易面额(万)")){//交易面额
						// Face amount is in units of 10,000: Shanghai multiplies the quantity by
						// 1000 and Shenzhen by 100. For example, 10 on XSHG gives 10*1000/10000 =
						// 1. Any other market gets no cell.
						if(ccsOrder.getInstrument().getMarket().getRaw().equals("XSHG")){//上海为1000一代码
							row.createCell(j).setCellValue((ccsOrder.getOrderQty()*1000)/10000);
						}else if(ccsOrder.getInstrument().getMarket().getRaw().equals("XSHE")){//深圳为100一代码
							row.createCell(j).setCellValue((ccsOrder.getOrderQty()*100)/10000);
						}
					}else if(head[j].equals("确认日期")){//确认日期
						//确认日期=交易日期+3个交易日
						Calendar c = Calendar.getInstance();
						c.setTime(d);//先获取交易日期
						int count = 0;
						// Calendar counts Sunday as 1 and Saturday as 7, so weekends are skipped.
						// A Thursday trade gives Friday, then Monday, then Tuesday as the third
						// weekday.
						do{
							c.add(Calendar.DATE, 1);//加1天
							if(c.get(Calendar.DAY_OF_WEEK) == 1 || c.get(Calendar.DAY_OF_WEEK) == 7){//如果是周末则跳过
								continue;
							}
							count++;//每个交易日count加1
						}while(count < 3);//直到加3个交易日
						row.createCell(j).setCellValue(sdf2.format(c.getTime()));
					}else if(head[j].equals("预计持有到期日")){//预计持有到期日//没有相关字段-
						row.createCell(j).setCellValue("");
					}else if(head[j].equals("备注")){//备注//没有相关字段-
						row.createCell(j).setCellValue("");
					}else if(head[j].equals("复核人")){//复核人//没有相关字段-
						row.createCell(j).setCellValue("");
					}else if(head[j].equals("中介机构")){//中介机构//没有相关字段-
						row.createCell(j).setCellValue("");
					}else if(head[j].equals("中介费用")){//中介费用//没有相关字段-
						row.createCell(j).setCellValue("");
					}
				}
                index++;
			}
        }
        // Sizing runs after all rows are written so the widths fit the data.
        for(int j = 0; j < head.length; j++){
        	spreadsheet.autoSizeColumn(j);
        }
        FileChooser chooser=new FileChooser();
        FileChooser.ExtensionFilter filter=new FileChooser.ExtensionFilter("excel files (*.xls)", "*.xls");
        chooser.getExtensionFilters().add(filter);
        chooser.setInitialFileName("认购申购赎回--可转债申购");
        // With no owner window the dialog returns null on cancel, and then the workbook is only
        // closed.
        File file=chooser.showSaveDialog(null);
        try {
            if(file!=null){
            	FileOutputStream out=new FileOutputStream(file);
            	workbook.write(out);
            	workbook.close();
            	out.close();
            }else{
            	workbook.close();//关闭
            }
		} catch (Exception e) {
			logger.error(e,e);
		}
	}

}
