/*
 * Marks the margin add-on as loaded once dependency injection has finished.
 */
package cms.tmx.margin.addon;

import cms.tmx.core.MAddon;

import javax.annotation.PostConstruct;

public class MarginAddon extends MAddon {

    @PostConstruct 
    public void init() {

        super.loadDone();
    }
}
