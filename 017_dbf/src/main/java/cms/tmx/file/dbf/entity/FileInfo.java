/*
 * Static catalogue of DBF column layouts keyed by file name, built once when the class loads. The
 * static initializer fills five ordered lists of FiledInfo entries and then registers each under
 * its file name in a map, and getFileds looks a layout up by that name. FiledInfo carries one
 * column's name, dBase data type and width.
 */
package cms.tmx.file.dbf.entity;

import com.linuxense.javadbf.DBFDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileInfo {
	
	/**
	 * Keys are exact, case-sensitive file names such as order.dbf; the values are the very lists
	 * declared below, not copies.
	 */
	private static Map<String,List<FiledInfo>> fileMap = new HashMap<>();
	/**
	 * 下单文件字段
	 */
	private static List<FiledInfo> orderFileds = new ArrayList<>();
	/**
	 * 委托信息文件字段
	 */
	private static List<FiledInfo> orderStatusFileds = new ArrayList<>();
	/**
	 * 成交文件字段
	 */
	private static List<FiledInfo> dealFileds = new ArrayList<>();
	/**
	 * 账户资金文件字段
	 */
	private static List<FiledInfo> fundFileds = new ArrayList<>();
	/**
	 * 持仓文件字段
	 */
	private static List<FiledInfo> positionFileds = new ArrayList<>();
	
	static {
		// Every field name in these tables is at most ten characters, the dBase limit for a field
		// name, and every width stays under the 254-character cap for character fields. The order
		// layout has 11 columns: four of width 20 and seven of width 10, for a record width of 150
		// characters.
		orderFileds.add(new FiledInfo("type", 10));
		orderFileds.add(new FiledInfo("invest_id", 20));
		orderFileds.add(new FiledInfo("order_no", 20));
		orderFileds.add(new FiledInfo("symbol", 10));
		orderFileds.add(new FiledInfo("market", 10));
		orderFileds.add(new FiledInfo("price", 10));
		orderFileds.add(new FiledInfo("bs", 10));
		orderFileds.add(new FiledInfo("order_type", 10));
		orderFileds.add(new FiledInfo("quantity", 10));
		orderFileds.add(new FiledInfo("stock_hold", 20));
		orderFileds.add(new FiledInfo("client_id", 20));
		
		// 17 columns: fifteen of width 20, err_msg at 50 and write_time at 30, for a record width
		// of 380 characters.
		orderStatusFileds.add(new FiledInfo("order_no", 20));
		orderStatusFileds.add(new FiledInfo("client_id", 20));
		orderStatusFileds.add(new FiledInfo("ord_status", 20));
		orderStatusFileds.add(new FiledInfo("invest_id", 20));
		orderStatusFileds.add(new FiledInfo("symbol", 20));
		orderStatusFileds.add(new FiledInfo("bs", 20));
		orderStatusFileds.add(new FiledInfo("quantity", 20));
		orderStatusFileds.add(new FiledInfo("price", 20));
		orderStatusFileds.add(new FiledInfo("order_type", 20));
		orderStatusFileds.add(new FiledInfo("corr_type", 20));
		orderStatusFileds.add(new FiledInfo("filled_qty", 20));
		orderStatusFileds.add(new FiledInfo("avg_px", 20));
		orderStatusFileds.add(new FiledInfo("cxl_qty", 20));
		orderStatusFileds.add(new FiledInfo("ord_time", 20));
		orderStatusFileds.add(new FiledInfo("err_code", 20));
		orderStatusFileds.add(new FiledInfo("err_msg", 50));
		orderStatusFileds.add(new FiledInfo("write_time", 30));
		
		// Deal, fund and position layouts use width 20 throughout: 12, 5 and 10 columns, giving
		// 240, 100 and 200 characters.
		dealFileds.add(new FiledInfo("order_no", 20));
		dealFileds.add(new FiledInfo("client_id", 20));
		dealFileds.add(new FiledInfo("invest_id", 20));
		dealFileds.add(new FiledInfo("symbol", 20));
		dealFileds.add(new FiledInfo("symb_name", 20));
		dealFileds.add(new FiledInfo("market", 20));
		dealFileds.add(new FiledInfo("bs", 20));
		dealFileds.add(new FiledInfo("amount", 20));
		dealFileds.add(new FiledInfo("price", 20));
		dealFileds.add(new FiledInfo("time", 20));
		dealFileds.add(new FiledInfo("quantity", 20));
		dealFileds.add(new FiledInfo("fee", 20));
		
		fundFileds.add(new FiledInfo("invest_id", 20));
		fundFileds.add(new FiledInfo("currency", 20));
		fundFileds.add(new FiledInfo("pre_fund", 20));
		fundFileds.add(new FiledInfo("available", 20));
		fundFileds.add(new FiledInfo("frozen", 20));
		
		positionFileds.add(new FiledInfo("invest_id", 20));
		positionFileds.add(new FiledInfo("stock_hold", 20));
		positionFileds.add(new FiledInfo("market", 20));
		positionFileds.add(new FiledInfo("symbol", 20));
		positionFileds.add(new FiledInfo("symb_name", 20));
		positionFileds.add(new FiledInfo("sec_type", 20));
		positionFileds.add(new FiledInfo("sell_out", 20));
		positionFileds.add(new FiledInfo("buy_in", 20));
		positionFileds.add(new FiledInfo("sell_froze", 20));
		positionFileds.add(new FiledInfo("cost", 20));
		
		
		// Registration runs only after every list is filled; the map holds the lists themselves,
		// so any later edit to a list shows up in getFileds results.
		fileMap.put("order.dbf", orderFileds);
		fileMap.put("orderstatus.dbf", orderStatusFileds);
		fileMap.put("deal.dbf", dealFileds);
		fileMap.put("fund.dbf", fundFileds);
		fileMap.put("position.dbf", positionFileds);
	}
	
	
	
	/**
	 * Returns the shared list for an exact name, or null when the name is not one of the five
	 * registered; a caller that adds, removes or reorders entries changes the layout every later
	 * caller sees.
	 */
	public static List<FiledInfo> getFileds(String fileName){
		return fileMap.get(fileName);
	}
	
	
	public static class FiledInfo{
		private String filedName="";
		/**
		 * Defaults are CHARACTER type and width 10; the two-argument constructor keeps CHARACTER,
		 * so every entry in the tables above is a character column.
		 */
		private DBFDataType filedType=DBFDataType.CHARACTER;
		private int filedLength=10;
		
		public FiledInfo(String filedName,int filedLength) {
			this.filedName=filedName;
			this.filedLength=filedLength;
		}

		/**
		 * The only constructor that sets a type other than CHARACTER; the static tables never call
		 * it.
		 */
		public FiledInfo(String filedName, int filedLength,DBFDataType dataType) {
			this.filedName = filedName;
			this.filedLength = filedLength;
			filedType=dataType;
		}
		
		public String getFiledName() {
			return filedName;
		}

		public void setFiledName(String filedName) {
			this.filedName = filedName;
		}

		public DBFDataType getFiledType() {
			return filedType;
		}

		public void setFiledType(DBFDataType filedType) {
			this.filedType = filedType;
		}

		public int getFiledLength() {
			return filedLength;
		}

		public void setFiledLength(int filedLength) {
			this.filedLength = filedLength;
		}
		
		
		
	}
}
