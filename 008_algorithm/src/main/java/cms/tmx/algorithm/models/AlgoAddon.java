/*
 * Registers the algorithm dialog event handlers with the factory after injection, and reports
 * loading as done only once they are subscribed.
 */
package cms.tmx.algorithm.models;

import cms.tmx.core.MAddon;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class AlgoAddon extends MAddon {
    @Inject
    private AlgoFactory factory;

    @PostConstruct
    public void init(){
        factory.subscribe();
        super.loadDone();
    }

}
