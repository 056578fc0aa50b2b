/*
 * Maps action ids to constants with display names; several constants share the same name text, so
 * only actionId tells them apart.
 */
package cms.tmx.entity.web.workflow;

public enum WorkflowOptEnum {

    NEW_WORKFLOW_UPLOAD_OA("0", "上传OA"),
    NEW_WORKFLOW_UPLOAD_ATTECHMENT("1", "上传合同"),
    NEW_WORKFLOW_APPROVE("2", "审批"),
    NEW_WORKFLOW_REJECT("3", "驳回"),
    NEW_WORKFLOW_CONFIRM("4", "簿记确认"),
    NEW_WORKFLOW_EXECUTE("5", "执行"),
    NEW_WORKFLOW_REVIEW("6", "复核"),
    NEW_WORKFLOW_REVIEW_REJECT("7", "驳回"),
    NEW_WORKFLOW_COMMON_EXECUTE("8", "执行"),
    NEW_WORKFLOW_COMMON_REJECT("9", "驳回"),
    NEW_WORKFLOW_COMMON_APPLY_CANCEL("10", "发起撤销"),
    NEW_WORKFLOW_COMMON_APPROVE_CANCEL("11", "撤销确认"),
    NEW_WORKFLOW_UNDEFINE("", "未定义");

    /**
     * Public and not final, so any code can reassign actionId, which changes what getById matches
     * for every caller.
     */
    public String actionId;
    public String actionName;

    WorkflowOptEnum(String id, String name) {
        this.actionId = id;
        this.actionName = name;
    }

    /**
     * Scans values() in declaration order and compares with equals on the stored id; a null id or
     * an unknown one such as "12" matches nothing and returns NEW_WORKFLOW_UNDEFINE.
     */
    public static WorkflowOptEnum getById(String id) {
        for (WorkflowOptEnum e : WorkflowOptEnum.values()) {
            if (e.actionId.equals(id)) {
                return e;
            }
        }
        return NEW_WORKFLOW_UNDEFINE;
    }
}
