package cms.tmx.manage.parts;

import cms.tmx.javafx.MxImagePart;

/**
 * 默认404页面
 *
 */
public class NotFound extends MxImagePart {

}
