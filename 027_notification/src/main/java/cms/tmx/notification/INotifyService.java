/*
 * Contract for showing prompts and recording messages, with a topic name and flag strings for
 * forced reminders.
 */
package cms.tmx.notification;

public interface INotifyService {

    String TOPIC_PROMPT = "topic.prompt";
    
	String FORCE_REMIND = "true";
	
	String FORCE_IGNORE = "false";
    
    // 显示提示信息
	void notifyUser(IPrompt prompt);
	
	//记录数据
	void recordData(IMessage message);
	
	//显示并记录
	void recordShow(IMessage message);

	//记录错误日志
	void recordError(String msg);
	
	
	
}
