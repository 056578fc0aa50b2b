/*
 * A CancelEntrust that takes updates only from another FutureCancelEntrust.
 */
package cms.tmx.query.current.models;

public class FutureCancelEntrust extends CancelEntrust {

    @Override
    public void update(Object obj) {
        // 只接受同类对象的更新
        if(obj instanceof FutureCancelEntrust){
            // Any other object, null included, fails instanceof, so the entrust stays unchanged.
            super.update(obj);
        }
    }
}
