/*
 * Enum of instruction actions, each with an int code and a display name looked up in a map keyed
 * by that code as a string.
 */
package cms.tmx.http.instruction.dto;

import java.util.HashMap;

public enum LightingInsAction {
	kUndef(0),  ///< 指令动作﹕ 未定义    
	kNew(1),  ///< 指令动作﹕ 委托指令
	kCancel(2); ///< 指令动作﹕ 撤销指令
	
	private int value;
	
	/**
	 * Keys are decimal strings of the codes, so getName turns the int into a String first; the
	 * double-brace form makes an anonymous HashMap subclass, hence the serialVersionUID.
	 */
	public static final HashMap<String,String> ACTION_NAME_MAP = new HashMap<String,String>(){
		private static final long serialVersionUID = 1L;
		{
			put("0","未定义");
			put("1","委托指令");
			put("2","撤销指令");
		}
	};
	
	private LightingInsAction(int value){
		this.setValue(value);
	}

	public int getValue() {
		return value;
	}

	/**
	 * Each constant is one shared instance, so changing its value here changes it for every user
	 * and makes getName look up the new code.
	 */
	public void setValue(int value) {
		this.value = value;
	}
	
	public static String getName(LightingInsAction status) {
		return ACTION_NAME_MAP.get(String.valueOf(status.getValue()));
	}
	/**
	 * Returns null for a code with no entry, such as 3; the enum overload throws
	 * NullPointerException when passed null.
	 */
	public static String getName(int value) {
		return ACTION_NAME_MAP.get(String.valueOf(value));
	}
}
