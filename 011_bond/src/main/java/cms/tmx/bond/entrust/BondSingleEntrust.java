/*
 * Bond-specific entrust type that inherits all behaviour from CcsSingleEntrust unchanged.
 */
package cms.tmx.bond.entrust;

import cms.tmx.trade.entrust.CcsSingleEntrust;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BondSingleEntrust extends CcsSingleEntrust {
}
