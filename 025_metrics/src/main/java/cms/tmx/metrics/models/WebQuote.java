package cms.tmx.metrics.models;

import cms.tmx.javafx.obj.MxChgObj;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 首页通知报价页面变化
 */
@Singleton
@Creatable
public class WebQuote extends MxChgObj {

}
