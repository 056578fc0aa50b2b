/*
 * Carries one boolean, approved, which reads false until set.
 */
package cms.tmx.entity.web.workflow;


public class ComplateTaskResp {
	private boolean approved;

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}
}
