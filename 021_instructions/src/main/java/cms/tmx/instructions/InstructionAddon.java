/*
 * After injection, subscribes the injected AlgoFactory and only then reports loading done to the
 * MAddon base.
 */
package cms.tmx.instructions;

import cms.tmx.core.MAddon;
import cms.tmx.instructions.models.adjust.AlgoFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class InstructionAddon extends MAddon{
	
	@Inject
	private AlgoFactory factory;
	
	@PostConstruct
	public void init(){
		factory.subscribe();
		super.loadDone();
	}
}
