/*
 * Builds a workflow description from either of two protobuf messages: a WorkflowDescriptor
 * supplies the id, a display name and steps, while a WorkflowAttr supplies the id, attribute,
 * account, portfolio and product ids, steps and the order permission. Each incoming step becomes
 * an AccntStepAttribute made by the factory af and updated from the message, so setAf must be
 * called before update whenever the message has steps. Either path ends by calling changed(), and
 * toString shows the name.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.entity.factory.AccountStepAttributeFactory;
import cms.tmx.javafx.obj.MxChgObj;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class WorkFlowDescriptor extends MxChgObj {

	private IntegerProperty id = new SimpleIntegerProperty();
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty workflowAttrId = new SimpleStringProperty("");//工作流Attr编号
	private StringProperty accntId = new SimpleStringProperty("");//账户编号
	private StringProperty portfolioId = new SimpleStringProperty("");//组合编号
	private StringProperty productId = new SimpleStringProperty("");//产品编号

	
	/**
	 * Filled only by appending in update; nothing clears it first, so updating the same object
	 * twice keeps the earlier steps as well.
	 */
	private List<AccntStepAttribute> steps = new LinkedList<>();
	private BooleanProperty permitOrder = new SimpleBooleanProperty(false);
	/**
	 * Stays null until setAf is called; update then throws a NullPointerException on the first
	 * step it creates.
	 */
	private AccountStepAttributeFactory af;
	
	@Override
	public void update(Object obj) {
		if (obj instanceof PWorkflow.WorkflowDescriptor) {
			PWorkflow.WorkflowDescriptor flow = PWorkflow.WorkflowDescriptor.class.cast(obj);
			update(flow);
			changed();
		}else if(obj instanceof PWorkflow.WorkflowAttr) {
			PWorkflow.WorkflowAttr flow = PWorkflow.WorkflowAttr.class.cast(obj);
			update(flow);
			changed();
		}
	}
	
	private void update(PWorkflow.WorkflowDescriptor flow) {
		setId(flow.getFlowId());
		
		// A non-empty message name is used as is; an empty name with two or three steps gets a
		// fixed label, and with any other step count the current name is left unchanged, so an
		// empty name with four steps keeps whatever name was there before.
		if (flow.getFlowName().isEmpty() && flow.getStepList().size() == 2) {
			this.setName("二节点");
		}else if(flow.getFlowName().isEmpty() && flow.getStepList().size() == 3){
			this.setName("三节点");
		}else if(!flow.getFlowName().isEmpty()) {
			this.setName(flow.getFlowName());
		}
		
		// Steps are appended in message order, and the LinkedList keeps that order unless setSteps
		// replaces it.
		flow.getStepList().forEach(item -> {
			AccntStepAttribute step = af.create();
			step.update(item);
			getSteps().add(step);
		});

	}
	
	/**
	 * Unlike the descriptor path, the name is not touched here, and the order permission is true
	 * only when permitOrder is exactly 1; 0, 2 or any other value gives false.
	 */
	private void update(PWorkflow.WorkflowAttr flow) {
		setId(flow.getWorkflowDescId());
		setWorkflowAttrId(flow.getWorkflowAttrId());
		setAccntId(flow.getAccntId());
		setPortfolioId(flow.getPortfolioId());
		setProductId(flow.getProductId());
		flow.getStepList().forEach(item -> {
			AccntStepAttribute step = af.create();
			step.update(item);
			getSteps().add(step);
		});
		//设置是否可委托
		setPermitOrder(flow.getPermitOrder()==1);
	}

	public AccountStepAttributeFactory getAf() {
		return af;
	}

	public void setAf(AccountStepAttributeFactory af) {
		this.af = af;
	}

	/**
	 * Returns the display name, an empty string until something sets it.
	 */
	@Override
	public String toString() {
		return getName();
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final java.lang.String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final java.lang.String name) {
		this.nameProperty().set(name);
	}

	public List<AccntStepAttribute> getSteps() {
		return steps;
	}

	public void setSteps(List<AccntStepAttribute> steps) {
		this.steps = steps;
	}

	public final IntegerProperty idProperty() {
		return id;
	}

	public final int getId() {
		return idProperty().get();
	}

	public final void setId(final int id) {
		idProperty().set(id);
	}

	public final StringProperty workflowAttrIdProperty() {
		return workflowAttrId;
	}

	public final String getWorkflowAttrId() {
		return workflowAttrIdProperty().get();
	}

	public final void setWorkflowAttrId(final String workflowAttrId) {
		workflowAttrIdProperty().set(workflowAttrId);
	}

	public final StringProperty accntIdProperty() {
		return accntId;
	}

	public final String getAccntId() {
		return accntIdProperty().get();
	}

	public final void setAccntId(final String accntId) {
		accntIdProperty().set(accntId);
	}

	public final StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public final String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public final void setPortfolioId(final String portfolioId) {
		portfolioIdProperty().set(portfolioId);
	}

	public final StringProperty productIdProperty() {
		return productId;
	}

	public final String getProductId() {
		return productIdProperty().get();
	}

	public final void setProductId(final String productId) {
		productIdProperty().set(productId);
	}

	public BooleanProperty permitOrderProperty() {
		return permitOrder;
	}

	public boolean isPermitOrder() {
		return permitOrderProperty().get();
	}

	public void setPermitOrder(boolean permitOrder) {
		permitOrderProperty().set(permitOrder);
	}
}
