/*
 * Enum of instruction statuses with codes 0 through 6, each code mapped to a display name through
 * a string-keyed map.
 */
package cms.tmx.http.instruction.dto;

import java.util.HashMap;

public enum LightingInsStatus {
	kUnDef(0),  ///< 指令状态﹕ 未定义    
	kCreated(1),    ///< 指令状态﹕ 新建
	kSubmitted(2),  ///< 指令状态﹕ 已提交
	kExecuting(3),   ///< 指令状态﹕ 执行中
	kCancelling(4),  ///< 指令状态﹕ 撤销中
	kFinished(5),    ///< 指令状态﹕ 已执行
	kCanceled(6);      ///< 指令状态﹕ 已撤销
	
	private int value;
	
	/**
	 * Java does not let an enum constructor read this static map, so the constructor stores only
	 * the code and names are looked up through getName after the class is initialized.
	 */
	public static final HashMap<String,String> STATUS_NAME_MAP = new HashMap<String,String>(){
		private static final long serialVersionUID = 1L;
		{
			put("0","未定义");
			put("1","新建");
			put("2","已提交");
			put("3","执行中");
			put("4","撤销中");
			put("5","已执行");
			put("6","已撤销");
		}
	};
	
	private LightingInsStatus(int value){
		this.setValue(value);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
	
	/**
	 * Example: kCancelling has value 4, String.valueOf gives "4", and the map returns the entry
	 * for that key. A null status throws NullPointerException.
	 */
	public static String getName(LightingInsStatus status) {
		return STATUS_NAME_MAP.get(String.valueOf(status.getValue()));
	}
	/**
	 * Codes outside 0 to 6, such as 7 or -1, match no key and return null.
	 */
	public static String getName(int value) {
		return STATUS_NAME_MAP.get(String.valueOf(value));
	}

}
