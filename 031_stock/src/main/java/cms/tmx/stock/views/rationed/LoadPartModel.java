package cms.tmx.stock.views.rationed;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 子界面自动加载
 * 
 *
 */
@Creatable
@Singleton
public class LoadPartModel {
}
