/*
 * Shows a picture in an FXML-loaded part. The view comes from CImagePart.fxml, and the image comes
 * from a PNG named after the runtime class, resolved beside that class.
 */
package cms.tmx.javafx;

import java.io.InputStream;
import java.net.URL;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class MxImagePart extends MxPart {
	@FXML
	private ImageView image;

	@Override
	protected URL getFXMLLocation() {
		return MxImagePart.class.getResource("CImagePart.fxml");
	}

	protected InputStream getStream() {
		return getClass().getResourceAsStream(getClass().getSimpleName() + ".png");
	}
	
	@FXML
	public void initialize() {
		image.setImage(new Image(getStream()));
	}
}
