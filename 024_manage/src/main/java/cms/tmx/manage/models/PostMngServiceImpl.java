/*
 * Translates between Post entities and PPost protobuf messages and forwards each call to the
 * injected IPostApi. Reads build entities through PostFactory. The listings that show assigned
 * users first bulk-load user names through UserMngServiceImpl and then resolve each id one at a
 * time. Writes copy entity fields into a fresh builder and parse type and status from their raw
 * strings only when those strings are non-empty. Several lookups return a new empty list on an
 * empty id or list without calling the API.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPostApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.entity.Post;
import cms.tmx.entity.PostControl;
import cms.tmx.entity.User;
import cms.tmx.entity.factory.PostFactory;
import cms.tmx.entity.factory.UserFactory;
import cms.tmx.javafx.LoggerInterface;
import cms.tmx.manage.IPostService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PostMngServiceImpl extends LoggerInterface implements IPostService {

	@Inject
	private IPostApi ipa;
	@Inject
	private IBaseApi iba;
	@Inject
	private PostFactory pf;
	@Inject
	private UserFactory uf;
	@Inject
	private UserMngServiceImpl userMng;

	@Override
	public List<Post> getPostDetailList(String userId) throws MException {
		List<PPost.Post> list = ipa.getPostList(userId);
		List<Post> posts = new LinkedList<Post>();
		list.forEach(item -> {
			Post post = pf.create();
			post.update(item);
			posts.add(post);
		});
		return posts;
	}

	@Override
	public List<Post> getPostList(String partyId, Boolean all) throws MException {
		List<Post> posts = new LinkedList<Post>();
		if (partyId.isEmpty()) {
			return posts;
		}
		List<PPost.PostWithUser> list = ipa.getPostList(partyId, all);
		// Gathers user ids across every post with duplicates kept; distinct() trims them only for
		// the bulk name load.
		List<String> userIdList = new ArrayList<String>();
		list.forEach(item -> {
			item.getUserList().forEach(userItem -> {
				userIdList.add(userItem.getUserId());
			});
		});
		// load the user names for all distinct users once before resolving them per post
		userMng.getUserList(userIdList.stream().distinct().collect(Collectors.toList()));
		list.forEach(item -> {
			Post post = pf.create();
			post.update(item.getPost());
			List<String> userIds = new ArrayList<String>();
			item.getUserList().forEach(userItem -> {
				userIds.add(userItem.getUserId());
			});
			List<String> userNameList = new ArrayList<String>();
			// Names keep the API's user order and any duplicates, so users named n1 and n2 give
			// "n1,n2", and a post with no users gets an empty string.
			userIds.forEach(userId -> {
				userNameList.add(userMng.getUserName(userId).get());
			});
			post.setAuthUser(String.join(",", userNameList));
			posts.add(post);
		});
		return posts;
	}

	@Override
	public List<User> getUserList(List<String> postIds, String partyId, boolean all) throws MException {
		List<User> users = new LinkedList<User>();
		if (partyId.isEmpty()) {
			return users;
		}
		List<PPost.PostWithUser> list = ipa.getPostList(partyId, all);
		Set<String> userIds = new HashSet<String>();
		list.forEach(item -> {
			if (postIds.contains(item.getPost().getPostId())) {
				item.getUserList().forEach(userItem -> {
					userIds.add(userItem.getUserId());
				});
			}
		});
		userMng.getUserList(new ArrayList<String>(userIds));
		userIds.forEach(userId -> {
			// Each User carries only its id and the name resolved after the bulk load above.
			User user = uf.create();
			user.setId(userId);
			user.setName(userMng.getUserName(userId).get());
			users.add(user);
		});
		return users;
	}

	/**
	 * Creates a post from the entity's party, name, type, status and description and returns the
	 * API's string result. Type and status are sent only when their raw text is non-empty, and
	 * otherwise stay at the builder default. Non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public String addPost(Post post) throws MException {
		PPost.Post.Builder p = PPost.Post.newBuilder();
		p.setPartyId(post.getPartyId());
		p.setPostName(post.getName());
		if (!post.getType().getRaw().isEmpty()) {
			p.setPostTypeValue(Integer.parseInt(post.getType().getRaw()));
		}
		if (!post.getStatus().getRaw().isEmpty()) {
			p.setStatus(Integer.parseInt(post.getStatus().getRaw()));
		}
		p.setDescription(post.getDesc());
		return ipa.addPost(p.build());
	}

	/**
	 * Sends a full update with status 1 when enable is true and 3 otherwise, ignoring the entity's
	 * own status; unlike updatePost it sets no auto-associate flag.
	 */
	public void enablePost(Post post, boolean enable) throws MException {
		PPost.Post.Builder p = PPost.Post.newBuilder();
		p.setPostId(post.getId());
		p.setPartyId(post.getPartyId());
		p.setPostName(post.getName());
		p.setStatus(enable ? 1 : 3);
		if (!post.getType().getRaw().isEmpty()) {
			p.setPostTypeValue(Integer.parseInt(post.getType().getRaw()));
		}
		p.setDescription(post.getDesc());
		ipa.updatePost(p.build());
	}

	public void updatePost(Post post) throws MException {
		PPost.Post.Builder p = PPost.Post.newBuilder();
		p.setPostId(post.getId());
		p.setPartyId(post.getPartyId());
		p.setPostName(post.getName());
		if (!post.getType().getRaw().isEmpty()) {
			p.setPostTypeValue(Integer.parseInt(post.getType().getRaw()));
		}
		if (!post.getStatus().getRaw().isEmpty()) {
			p.setStatus(Integer.parseInt(post.getStatus().getRaw()));
		}
		p.setDescription(post.getDesc());
		// The boolean is sent as 1 or 0.
		p.setIsAutoAssocaite(post.isAutoAssocaite() ? 1 : 0);
		ipa.updatePost(p.build());
	}

	@Override
	public Post getPostDetail(String postId) throws MException {
		PPost.Post pPost = ipa.getPostDetail(postId);
		Post post = pf.create();
		post.update(pPost);
		return post;
	}

	@Override
	public Post getUserPost() throws MException {
		return getPostDetail(iba.getPostId());
	}

	public String getPostId() {
		return iba.getPostId();
	}

	public void assignRoleToPost(String roleId, String postId, PCommon.Operation option) throws MException {
		ipa.assignRoleToPost(roleId, postId, option);
	}

	public void assignAccountToPost(String accntId, String postId, PCommon.Operation option) throws MException {
		ipa.assignAccountToPost(accntId, postId, option);
	}

	public void assignProductToPost(String productId, String postId, PCommon.Operation option) throws MException {
		ipa.assignProductToPost(productId, postId, option);
	}

	public void assignPortfolioToPost(String portfolioId, String postId, PCommon.Operation option) throws MException {
		ipa.assignPortfolioToPost(portfolioId, postId, option);
	}

	@Override
	public List<String> getPostIdsByUser(String userId) throws MException {
		// An empty userId returns a new empty list without calling the API; the two via-lookups
		// below use the same guard.
		if (userId.isEmpty()) {
			return new LinkedList<String>();
		}
		return ipa.getPostIdList(userId);
	}

	public List<String> getPostIdViaPortfolio(String portfolioId) throws MException {
		if (portfolioId.isEmpty()) {
			return new LinkedList<String>();
		}
		return ipa.getPostIdViaPortfolio(portfolioId);
	}

	public List<String> getPostIdViaExtAccnt(String accntId) throws MException {
		if (accntId.isEmpty()) {
			return new LinkedList<String>();
		}
		return ipa.getPostIdViaExtAccnt(accntId);
	}

	public List<Post> getPosts(List<String> postIds) throws MException {
		List<Post> l = new LinkedList<Post>();
		if (postIds.size() <= 0) {
			return l;
		}
		ipa.getPosts(postIds).forEach(item -> {
			Post post = pf.create();
			post.update(item);
			l.add(post);
		});
		return l;
	}

	public List<PostControl> getPostControl(String postId) throws MException {
		List<PostControl> postControls = new LinkedList<PostControl>();
		if (!postId.isEmpty()) {
			ipa.getPostControl(postId).forEach(item -> {
				PostControl postControl = new PostControl();
				postControl.update(item);
				postControls.add(postControl);
			});
		}
		return postControls;
	}

	public void updatePostControl(List<PostControl> postControls, int type, String postId, String partyId,
			boolean macFlag, boolean ipFlag) throws MException {
		List<PPost.PostControl> list = new LinkedList<PPost.PostControl>();
		for (PostControl userControl : postControls) {
			PPost.PostControl.Builder control = PPost.PostControl.newBuilder();
			// The control's type is copied as the option value and also picks which of the two
			// flags goes on this control; both flags are still passed to the API call as well.
			control.setOptionValue(userControl.getType());
			control.setValue(userControl.getValue());
			control.setPartyControlId(userControl.getPartyControlId());
			// type 1 is a MAC control, anything else an IP control
			if (userControl.getType() == 1) {
				control.setFlag(macFlag);
			} else {
				control.setFlag(ipFlag);
			}
			list.add(control.build());
		}
		ipa.updatePostControl(list, type, postId, partyId, macFlag, ipFlag);
	}

	public void operatePostControl(PostControl control, int type, String postId, String partyId, boolean macFlag,
			boolean ipFlag) throws MException {
		// Builds a single control the same way as updatePostControl and hands it to
		// operatePostControl with the same extra arguments.
		PPost.PostControl.Builder pControl = PPost.PostControl.newBuilder();
		pControl.setOptionValue(control.getType());
		pControl.setValue(control.getValue());
		pControl.setPartyControlId(control.getPartyControlId());
		if (control.getType() == 1) {
			pControl.setFlag(macFlag);
		} else {
			pControl.setFlag(ipFlag);
		}
		ipa.operatePostControl(pControl.build(), type, postId, partyId, macFlag, ipFlag);
	}

	public List<String> getUserIdsViaPostId(String postId) {
		// A failing API call is logged and turned into an empty list, so callers cannot tell an
		// error from a post with no users.
		try {
			return ipa.getUserIdsViaPostId(postId);
		} catch (MException e) {
			logger.error("根据职位id，获取用户id失败");
		}
		return new ArrayList<String>();
	}
}
