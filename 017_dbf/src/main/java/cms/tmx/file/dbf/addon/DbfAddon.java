/*
 * Prints an empty line to standard output once injection of this object completes.
 */
package cms.tmx.file.dbf.addon;

import javax.annotation.PostConstruct;

public class DbfAddon{

	@PostConstruct
	private void init(){
		System.out.println("");
	}

}
