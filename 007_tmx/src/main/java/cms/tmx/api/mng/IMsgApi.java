package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.misc.PMisc;

/**
 * 消息设置管理模块
 */
public interface IMsgApi {
    /**
     * 添加
     * @param addReq
     * uuid type(1 邮件 2 短信) lang(1--中文简体，2--中文繁体，3--英语，空数组表示无条件过滤) email phone
     * @return
     * @throws MException
     */
    String addMsgSettingReq(PMisc.NewMsgSettingReq addReq) throws MException;

    /**
     * 修改
     * @param updateReq   全部成员+对应array的数量
     * @throws MException
     */
    void updateMsgSettingReq(PMisc.UpdateMsgSettingReq updateReq) throws MException;

    /**
     * 删除
     * @param delReq
     * @throws MException
     */
    void deleteMsgSettingReq(PMisc.DeleteMsgSettingReq delReq) throws MException;

    /**
     * 查询
     * @param getReq   为空，返回所有；必填uuid. uuid全部是0，返回所有
     * @return
     * @throws MException
     */
    PMisc.GetMsgSettingsResp getMsgSettingReq(PMisc.GetMsgSettingsReq getReq) throws MException;
}
