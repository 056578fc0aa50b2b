/*
 * Builds new User objects whose credit-type and status nodes are clones of two template MxNode
 * instances. The templates are created once, after injection completes on this singleton, so each
 * User gets its own copy rather than a shared node.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.User;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class UserFactory {

    @Inject
    private MObjFactory of;

    private MxNode nodeStatus;
    private MxNode nodeType;

    @PostConstruct
    public void init() {
		nodeType = MxNodeFactory.create("user_credit_type", "");
		nodeStatus = MxNodeFactory.create("post_status", "");
    }

    public User create() {
        User user = new User();
        user.setUserCreditType(nodeType.clone());
        user.setStatus(nodeStatus.clone());
        return user;
    }
}
