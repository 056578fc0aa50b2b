/*
 * Injectable fund variant of the single entrust, adding nothing to its parent.
 */
package cms.tmx.fund.entrust;

import cms.tmx.trade.entrust.CcsSingleEntrust;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FundSingleEntrust extends CcsSingleEntrust {

}
