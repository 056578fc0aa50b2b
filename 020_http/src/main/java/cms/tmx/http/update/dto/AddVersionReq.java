/*
 * Request body for adding and updating a version; UpdateApi serializes the whole object with Gson,
 * and the nested version's id also forms the update path.
 */
package cms.tmx.http.update.dto;

import cms.tmx.http.api.OpUser;

/**
 * 添加升级Version的请求. <br/>
 * 
 */
public class AddVersionReq {

   /**
    * 升级Version
    */
   private VersionInfo versionInfo;

   /**
    * 操作用户
    */
   private OpUser user;

   public VersionInfo getVersionInfo() {
      return versionInfo;
   }

   public OpUser getUser() {
      return user;
   }

   public void setVersionInfo(VersionInfo versionInfo) {
      this.versionInfo = versionInfo;
   }

   public void setUser(OpUser user) {
      this.user = user;
   }
}
