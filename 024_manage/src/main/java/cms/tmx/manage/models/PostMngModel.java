/*
 * A singleton holding a Post and its parent Party as shared state, set and read through plain
 * getters and setters.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.Party;
import cms.tmx.entity.Post;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PostMngModel {

	private Post commonPost;

	private Party parentParty;

	public Post getCommonPost() {
		return commonPost;
	}

	public void setCommonPost(Post commonPost) {
		this.commonPost = commonPost;
	}

	public Party getParentParty() {
		return parentParty;
	}

	public void setParentParty(Party parentParty) {
		this.parentParty = parentParty;
	}

}
