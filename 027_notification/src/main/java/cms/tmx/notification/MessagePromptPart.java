/*
 * Loads the message view's FXML as a resource relative to the injected MessageMng class, so the
 * layout file must sit beside that class.
 */
package cms.tmx.notification;

import cms.tmx.notification.message.MessageMng;
import cms.tmx.notification.message.MessagePart;

import java.net.URL;

import javax.inject.Inject;

public class MessagePromptPart extends MessagePart {

	@Inject
	protected MessageMng model;
	
	@Override
	protected URL getFXMLLocation(){
		// For a direct instance the superclass is MessagePart, giving MessagePart.fxml; a subclass
		// would get its own parent's name instead.
		return model.getClass().getResource(this.getClass().getSuperclass().getSimpleName()+".fxml");
	}
}
