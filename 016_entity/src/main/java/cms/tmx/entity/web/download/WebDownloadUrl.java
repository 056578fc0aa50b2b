/*
 * Pairs a file name with a URL string and a boolean flag, real, which is false until set; no field
 * is checked or derived.
 */
package cms.tmx.entity.web.download;


public class WebDownloadUrl {
	private String fileName;
	private String url;
	private boolean real;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isReal() {
		return real;
	}

	public void setReal(boolean real) {
		this.real = real;
	}
}
