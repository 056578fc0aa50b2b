/*
 * Plain holder pairing a permission id and name with whether it is assigned; the fields start null
 * and false until the setters fill them.
 */
package cms.tmx.entity;


public class RolePermission {
	private boolean assigned;
	private String id;
	private String name;

	public boolean isAssigned() {
		return assigned;
	}

	public void setAssigned(boolean assigned) {
		this.assigned = assigned;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
