package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.user.PUserControl;

/**
 * Password expiry control: a read and a full replace of the configuration.
 */
public interface ISystemApi {
    /**
     * get password control configuration
     *
     * @return
     **/
    PUserControl.PwdExpiredCtrl GetPwdCtrlReq() throws MException;

    /**
     * update password control configuration(修改密码控制配置)
     *
     * @param cfg
     */
    void UpdatePwdCtrlReq(PUserControl.PwdExpiredCtrl cfg) throws MException;


}
