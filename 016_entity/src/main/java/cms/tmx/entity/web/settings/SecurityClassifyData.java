package cms.tmx.entity.web.settings;

import java.util.ArrayList;
import java.util.List;

public class SecurityClassifyData {
	private List<String> securityClassifies = new ArrayList<>();
	private List<String> securityClassify = new ArrayList<>();

	public List<String> getSecurityClassifies() {
		return securityClassifies;
	}

	public void setSecurityClassifies(List<String> securityClassifies) {
		this.securityClassifies = securityClassifies;
	}

	public List<String> getSecurityClassify() {
		return securityClassify;
	}

	public void setSecurityClassify(List<String> securityClassify) {
		this.securityClassify = securityClassify;
	}
}
