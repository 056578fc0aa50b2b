/*
 * Issue query reply: an OpStatus, the IssueInfo rows under issue, and a Fragment. The Fragment is
 * the same offset/size/total type that GetIssuesReq sends. All three are null until set.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.data.dto.Fragment;
import java.util.List;

public class GetIssuesResp {
	private OpStatus status;
	private List<IssueInfo> issue;
	private Fragment fragment;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<IssueInfo> getIssue() {
		return issue;
	}

	public void setIssue(List<IssueInfo> issue) {
		this.issue = issue;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
