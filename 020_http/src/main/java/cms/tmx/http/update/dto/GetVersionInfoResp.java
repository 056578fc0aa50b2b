/*
 * Wrapper matching the JSON object whose versionInfo key holds one record; getVersionInfosById and
 * updateVersionInfos decode into it.
 */
package cms.tmx.http.update.dto;

/**
 * 升级版本ID查询的结果. <br/>
 * 
 */
public class GetVersionInfoResp {

   private VersionInfo versionInfo;

   public void setVersionInfo(VersionInfo versionInfo) {
      this.versionInfo = versionInfo;
   }

   public VersionInfo getVersionInfo() {
      return versionInfo;
   }
}
