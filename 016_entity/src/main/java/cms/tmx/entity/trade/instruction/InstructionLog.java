/*
 * Holds one workflow log entry of an instruction as JavaFX string properties, so anything bound to
 * them sees each change. update copies a PInstructionManagement.TransferLog message into the
 * properties field by field. Every getter and setter goes through the matching property object, so
 * a value set either way notifies the same listeners. All nine properties start as an empty
 * string, so a row that was never updated shows blanks rather than null.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令日志: one step of an instruction's workflow.
 */
@Creatable
public class InstructionLog extends MxObject {
	/**
	 * The property objects are created once and no code here replaces them, so listeners attached
	 * to a property stay attached across updates.
	 */
	private StringProperty info = new SimpleStringProperty("");
	private StringProperty instructId = new SimpleStringProperty("");
	private StringProperty ip = new SimpleStringProperty("");
	private StringProperty mac = new SimpleStringProperty("");
	private StringProperty post = new SimpleStringProperty("");
	private StringProperty stepDesc = new SimpleStringProperty("");
	private StringProperty time = new SimpleStringProperty("");
	private StringProperty userName = new SimpleStringProperty("");
	private StringProperty workflowDesc = new SimpleStringProperty("");

	/**
	 * Several names do not line up: the action name lands in workflowDesc, the post id in post and
	 * the caller in userName, and the rest go to the property of the same name. Each setter fires
	 * its own property's listeners in turn, so an observer sees the row change one field at a time
	 * rather than all at once.
	 */
	public void update(PInstructionManagement.TransferLog log) {
		setInstructId(log.getInstructionId());
		setWorkflowDesc(log.getActionName());
		setStepDesc(log.getStepDesc());
		setPost(log.getPostId());
		setUserName(log.getCaller());
		setTime(log.getTime());
		setIp(log.getIp());
		setMac(log.getMac());
		setInfo(log.getInfo());
	}

	public StringProperty infoProperty() {
		return info;
	}

	public String getInfo() {
		return infoProperty().get();
	}

	public void setInfo(String info) {
		infoProperty().set(info);
	}

	public StringProperty instructIdProperty() {
		return instructId;
	}

	public String getInstructId() {
		return instructIdProperty().get();
	}

	public void setInstructId(String instructId) {
		instructIdProperty().set(instructId);
	}

	public StringProperty ipProperty() {
		return ip;
	}

	public String getIp() {
		return ipProperty().get();
	}

	public void setIp(String ip) {
		ipProperty().set(ip);
	}

	public StringProperty macProperty() {
		return mac;
	}

	public String getMac() {
		return macProperty().get();
	}

	public void setMac(String mac) {
		macProperty().set(mac);
	}

	public StringProperty postProperty() {
		return post;
	}

	public String getPost() {
		return postProperty().get();
	}

	public void setPost(String post) {
		postProperty().set(post);
	}

	public StringProperty stepDescProperty() {
		return stepDesc;
	}

	public String getStepDesc() {
		return stepDescProperty().get();
	}

	public void setStepDesc(String stepDesc) {
		stepDescProperty().set(stepDesc);
	}

	public StringProperty timeProperty() {
		return time;
	}

	public String getTime() {
		return timeProperty().get();
	}

	public void setTime(String time) {
		timeProperty().set(time);
	}

	public StringProperty userNameProperty() {
		return userName;
	}

	public String getUserName() {
		return userNameProperty().get();
	}

	public void setUserName(String userName) {
		userNameProperty().set(userName);
	}

	public StringProperty workflowDescProperty() {
		return workflowDesc;
	}

	public String getWorkflowDesc() {
		return workflowDescProperty().get();
	}

	public void setWorkflowDesc(String workflowDesc) {
		workflowDescProperty().set(workflowDesc);
	}
}
