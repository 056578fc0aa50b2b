package cms.tmx.api.mng;

import cms.tmx.datatype.proto.PBase;

/**
 * Session context shared by the other APIs: the user, post and party ids, several token kinds and
 * client host details, which together make up the OpUser sent with requests. getOpUserWithOutCpu
 * builds the same OpUser without the cpu field. getFragment takes an int selecting the risk level
 * fragment.
 */
public interface IBaseApi {
    /**
     * 获取操作用户
     *
     * @return
     */
    PBase.OpUser getOpUser();

    /**
     * 设置用户id
     * @param val
     */
    void setUserId(String val);

    /**
     * 设置岗位id
     * @param val
     */
    void setPostId(String val);

    /**
     * 设置机构id
     * @param val
     */
    void setPartyId(String val);

    /**
     * 获取用户id
     * @return
     */
    String getUserId();

    /**
     * 获取岗位id
     * @return
     */
    String getPostId();

    /**
     * 获取机构id
     * @return
     */
    String getPartyId();

    /**
     * 获取缺省的分页
     * @return
     */
    PBase.Page getDefPage();

    /**
     * 获取token
     * @return
     */
    String getToken();

    /**
     * 设置token
     * @param val
     */
    void setToken(String val);

    /**
     * 获取accesstoken
     * @return
     */
    String getAccessToken();

    /**
     * 设置 client token
     * @param val
     */
    void setCmstmxToken(String val);
    /**
     * 获取 client token
     * @return
     */
    String getCmstmxToken();

    /**
     * 设置accesstoken
     * @param val
     */
    void setAccessToken(String val);

    /**
     * 获取refreshtoken
     * @return
     */
    String getRefreshToken();

    /**
     * 设置refreshtoken
     * @param val
     */
    void setRefreshToken(String val);

    /**
     * 获取风险等级片段的对象
     * @param val
     * @return
     */
    PBase.Fragment getFragment(int val);

    String getOsv();
    void setOsv(String val);

    String getVol();
    void setVol(String val);

    String getPi();
    void setPi(String val);

    String getPcn();
    void setPcn(String val);

    String getCpu();
    String getVersion();
    void setCpu(String cpu);

    String getPwd();
    void setPwd(String pwd);

    PBase.OpUser getOpUserWithOutCpu();
}
