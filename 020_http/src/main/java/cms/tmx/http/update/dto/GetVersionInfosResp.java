/*
 * Wrapper for a JSON object whose versionInfo key holds an array; getVersionInfos in UpdateApi
 * reads a bare array instead.
 */
package cms.tmx.http.update.dto;

import java.util.List;

/**
 * 升级版本查询的结果. <br/>
 * 
 */
public class GetVersionInfosResp {

   private List<VersionInfo> versionInfo;

   public void setVersionInfo(List<VersionInfo> versionInfo) {
      this.versionInfo = versionInfo;
   }

   public List<VersionInfo> getVersionInfo() {
      return versionInfo;
   }
}
