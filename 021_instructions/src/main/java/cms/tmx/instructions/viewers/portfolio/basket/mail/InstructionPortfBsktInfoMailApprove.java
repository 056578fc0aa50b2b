/*
 * Empty BasketInfo subclass, a creatable singleton injected into the mail approval model and part.
 */
package cms.tmx.instructions.viewers.portfolio.basket.mail;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class InstructionPortfBsktInfoMailApprove extends BasketInfo {

}
