/*
 * Makes item 0 of a ControlsFX CheckComboBox work as a check-all box for the other items. Checking
 * item 0 checks every item, unchecking it clears every check, and the other items' listeners keep
 * item 0 in step with them. Both listeners share one flag, so the checks they change themselves
 * are not handled a second time. init must run after the items are in place.
 */
package cms.tmx.control.checkComboBox;

import javafx.beans.value.ChangeListener;

import org.controlsfx.control.CheckComboBox;

public class CheckComboBoxModel<T>{

    private CheckComboBox<T> ccb;

    /**
     * Shared by both listeners: it is false while one of them is changing checks, so the nested
     * change events caused by those changes are ignored.
     */
    private  boolean flag = true;

    // Item 0 acts as "check all": unchecking any item clears it, checking the last missing item sets it
    private ChangeListener<Boolean> lstn = (obv,old,now) ->{
        if(flag){
            flag =  false;
            if( !now && ccb.getItemBooleanProperty(0).get() ){
                ccb.getItemBooleanProperty(0).set(false);
            }
            // A difference of one between all items and checked items is taken to mean only item 0
            // is still unchecked.
            if( now && (ccb.getItems().size() - ccb.getCheckModel().getCheckedItems().size() == 1) ){
                ccb.getItemBooleanProperty(0).set(true);
            }
            flag = true ;

        }
    };

    private ChangeListener<Boolean> lstnFirst = (obv,old,now) ->{
        if(now == null){
            return;
        }
        if(flag){
            flag =  false;
            if( now ){
                ccb.getCheckModel().checkAll();
            }else{
                ccb.getCheckModel().clearChecks();
            }
            flag = true ;
        }
    };

    public CheckComboBoxModel(CheckComboBox<T> ccb){
        this.ccb = ccb ;
    }

    public void init(){

        // Starts at 1 because item 0 gets lstnFirst instead; items added after init get no
        // listener.
        for(int i = 1; i < ccb.getItems().size() ;i++){
            ccb.getItemBooleanProperty(i).addListener(lstn);
        }

         if(ccb.getItemBooleanProperty(0) != null){
             ccb.getItemBooleanProperty(0).addListener(lstnFirst);
         }

    }

    public CheckComboBox<T> getCcb() {
        return ccb;
    }

    public void setCcb(CheckComboBox<T> ccb) {
        this.ccb = ccb;
    }
}
