/*
 * Describes one pop-up: title, content, check type, optional owner window, display life in seconds
 * and a park flag.
 */
package cms.tmx.notification;

import javafx.stage.Window;

/**
 * 
 * 提示的信息表示
 * 
 * 
 *
 */
public interface IPrompt {
    
    // 获得提示信息标题
    String getTitle();
    
    // 获得提示信息内容
    String getContent();
    
    String getCheckType();
    
    /**
     * With null, the service falls back to the Stage found in the application context.
     */
    default Window getWindow(){
    	return null;
    }
    
    default int getLife(){
    	return 5;
    }
    
	boolean isPark();
}
