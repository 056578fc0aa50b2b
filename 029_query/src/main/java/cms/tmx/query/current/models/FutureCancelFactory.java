/*
 * Builds FutureCancelEntrust objects through MObjFactory, giving each one the account and
 * securities account passed in plus a clone of a single "side" node made in init. createSingle
 * needs init to have run first, because sideNode is null until then.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MObjFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class FutureCancelFactory {
    
    @Inject
    private MObjFactory of;
    
    /**
     * Template node; createSingle gives each entrust the result of clone() rather than this
     * instance itself.
     */
    private MxNode sideNode ;
    
    
    
    @PostConstruct
    public void init(){
        sideNode = MxNodeFactory.create("side", "");
    }
    
    public FutureCancelEntrust createSingle(String acc,String secAcc){
        FutureCancelEntrust entrust = of.create(FutureCancelEntrust.class);
        entrust.setSide(sideNode.clone());
        entrust.setAcc(acc);
        entrust.setSecAcc(secAcc);
        return entrust;
    }

}
