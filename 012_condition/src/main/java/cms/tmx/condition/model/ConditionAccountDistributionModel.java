/*
 * Marks the shared account distribution model as a condition-module type that the injector can
 * create.
 */
package cms.tmx.condition.model;

import cms.tmx.trade.models.CcsAccountDistributionModel;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable

public class ConditionAccountDistributionModel extends CcsAccountDistributionModel {
}
