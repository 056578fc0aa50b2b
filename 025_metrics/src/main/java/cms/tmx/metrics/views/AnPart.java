/*
 * Adds no members, so it behaves exactly like MxImagePart.
 */
package cms.tmx.metrics.views;

import cms.tmx.javafx.MxImagePart;

public class AnPart extends MxImagePart {

}
