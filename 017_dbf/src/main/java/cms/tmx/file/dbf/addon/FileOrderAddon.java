/*
 * Add-on that reports loading as done through the MAddon base class as soon as dependency
 * injection has finished, using a PostConstruct hook.
 */
package cms.tmx.file.dbf.addon;

import cms.tmx.core.MAddon;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

public class FileOrderAddon extends MAddon{
	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;

	/**
	 * 加载完成通知
	 */
	@PostConstruct
	public void init(){
		super.loadDone();
	}

}
