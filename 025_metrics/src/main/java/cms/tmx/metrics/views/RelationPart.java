package cms.tmx.metrics.views;

import cms.tmx.javafx.MxImagePart;

/**
 * @Title:RelationPart.java
 * @Description:股权关联图
 */
public class RelationPart extends MxImagePart {

}
