/*
 * Both lists start empty and have getters but no setters. Callers fill them through the returned
 * references. SecClassifyItem has only getters, so its fields change only by writing them
 * directly.
 */
package cms.tmx.entity.web.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Export data for security classifications: the classifications to export and the columns of the
 * export.
 */
public class SecurityClassifyData {
	private List<SecClassifyItem> securityClassify = new ArrayList<>();
	private List<SecurityData.ExportField> securityClassifies = new ArrayList<>();

	public static class SecClassifyItem {
		private String secClassifyId;
		/**
		 * Read as a plain int, 0 until written.
		 */
		private int selected;

		public String getSecClassifyId() {
			return secClassifyId;
		}

		public int getSelected() {
			return selected;
		}
	}

	public List<SecClassifyItem> getSecurityClassify() {
		return securityClassify;
	}

	public List<SecurityData.ExportField> getSecurityClassifies() {
		return securityClassifies;
	}
}
