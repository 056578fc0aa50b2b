/*
 * Request that sends a list of Member entries together with the operating user who makes the
 * update.
 */
package cms.tmx.http.update.dto;

import cms.tmx.http.api.OpUser;
import java.util.List;

public class UpdateMembersReq {
	private List<Member> member;
	private OpUser user;

	public List<Member> getMember() {
		return member;
	}

	public void setMember(List<Member> member) {
		this.member = member;
	}

	public OpUser getUser() {
		return user;
	}

	public void setUser(OpUser user) {
		this.user = user;
	}
}
