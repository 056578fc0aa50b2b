package cms.tmx.instructions.viewers.regular;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 大订单面板内订单上载表单
 */
@Creatable
@Singleton
public class LoadPartModel {
}
