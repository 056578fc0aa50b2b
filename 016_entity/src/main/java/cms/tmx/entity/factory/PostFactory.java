/*
 * Creates Post objects, each given clones of the post status and post type templates. The
 * templates are built in init, which must run before create.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Post;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class PostFactory {

	private MxNode nodeStatus;
	private MxNode nodeType;
	@Inject
	private MObjFactory of;

	@PostConstruct
	public void init() {
		nodeStatus = MxNodeFactory.create("post_status", "");
		nodeType = MxNodeFactory.create("post_type", "");
	}

	public Post create() {
		Post post = new Post();
		post.setStatus(nodeStatus.clone());
		post.setType(nodeType.clone());
		return post;
	}
}
