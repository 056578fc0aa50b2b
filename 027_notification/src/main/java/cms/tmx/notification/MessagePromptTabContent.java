/*
 * After injection, loads MessagePart.fxml and then calls resoreTable; the name is fixed here
 * because the inherited lookup would resolve to MessagePromptPart.fxml.
 */
package cms.tmx.notification;

import java.io.IOException;
import java.net.URL;

import javax.annotation.PostConstruct;

public class MessagePromptTabContent extends MessagePromptPart {
	
	@PostConstruct
	public void init(){
		try {
			loadFXML();
			resoreTable();
		} catch (IOException e) {
			
		}
	}
	
	@Override
	protected URL getFXMLLocation() {
		return model.getClass().getResource("MessagePart.fxml");
	}
}
