package cmx.tmx.data;

import cms.tmx.http.data.IssueInfo;

import java.util.List;

import javafx.beans.property.BooleanProperty;

/**
 * Looks up issue information by market, type or issue id, with a property that signals changes.
 */
public interface IIssueMng {
	/**
	 * @see #getIssuesByType(String, String)
	 * @param market 实际深圳市场设置为1，上海继续设置为0
	 */
	List<IssueInfo> getIssues(String market);
	
	/**
	 * @param market 实际深圳市场设置为1，上海继续设置为0，参阅IssueInfo.getType()
	 * @param type 交易品种类型
	 */
	List<IssueInfo> getIssuesByType(String market,String type);
	
	/**
	 * 
	 * @param issueId
	 */
	IssueInfo getIssue(String issueId);
	
	/**
	 * Changes when the issue list changes, so views can reload.
	 */
	BooleanProperty changedProperty();
	
}
