package cms.tmx.entity.trade;

/**
 * Maps each numeric workflow template id to a constant with a description, looked up by id.
 */
public enum WorkflowTemplete{
	
	DEFAULT(0,"非指令"),
	TWO_STEP_ADVICE(1,"二节点(建议)"),
	THREE_STEP(2,"三节点"),
	TWO_STEP_INST(3,"二节点(指令)"),
	THREE_STEP_RISK(4,"三节点(风控)"),
	FOUR_STEP(5,"四节点(量价审批)"),
	TWO_STEP_INST_RISK_WARN(6,"二节点(预警)"),
	DISTRIBUTE(7,"四节点(分发)"),
	MAIL(8,"邮件指令");
	
	private int id;
	private String des;
	
	public static WorkflowTemplete getWorkflowTemplete(int id) {
		for(WorkflowTemplete wt : WorkflowTemplete.values()) {
			if(id == wt.getId())
				return wt;
		}
		// An id matching no constant, such as 9 or -1, falls back to DEFAULT instead of returning
		// null.
		return DEFAULT;
	}

	WorkflowTemplete(int id, String des) {
		this.id = id;
		this.des = des;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}
	
	
	
}
