/*
 * Prepares the mail instruction basket model. It flags its basket info as mail and sets it before
 * the base init, then sets the raw price limit type to "3" once super.init has run.
 */
package cms.tmx.instructions.viewers.portfolio.basket.mail;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@SuppressWarnings("restriction")
@Creatable
public class InstructionPortfBsktMailInstructionModel extends InstructionPortfBsktMailTradeModel {

	@Inject
	private InstructionPortfBsktInfoMailInstruction bi;

	@PostConstruct
	@Override
	public void init() {
		bi.setMail(true);
		setBi(bi);
		super.init();
		getPriceLimitType().setRaw("3");
	}

}
