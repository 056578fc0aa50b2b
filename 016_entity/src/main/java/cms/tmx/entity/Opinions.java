/*
 * Plain bean for one opinion entry holding its content, creation date and response as strings;
 * unlike the entities beside it, it has no JavaFX properties, so its fields start null and
 * changing them notifies nobody.
 */
package cms.tmx.entity;


public class Opinions {
	private String content;
	private String createDate;
	private String response;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
