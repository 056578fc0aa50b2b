/*
 * Record for one upgrade version, moved between client and server by Gson field names and used as
 * the payload of AddVersionReq. Dates, times and version numbers are all kept as strings, so Gson
 * copies them exactly as sent without parsing any format. Only defaultUpdateFlag is a boxed
 * Integer, so it stays null when absent instead of becoming 0. The versionId is also the path key
 * for the by-id query, update and delete calls in UpdateApi.
 */
package cms.tmx.http.update.dto;

/**
 * 升级版本信息. <br/>
 * 
 */
public class VersionInfo {

   /**
    * 版本ID
    */
   private String versionId;

   /**
    * 要升级到的版本号
    */
   private String curVersion;

   /**
    * 升级的版本的依赖版本
    */
   private String preVersion;

   /**
    * 升级步骤描述
    */
   private String description;

   /**
    * 升级执行日期
    */
   private String releaseDate;

   /**
    * 默认升级执行方式
    */
   private Integer defaultUpdateFlag;

   /**
    * 升级执行时点
    */
   private String releaseTime;

   /**
    * 创建者
    */
   private String creator;

   /**
    * 创建时间
    */
   private String createTime;

   /**
    * 最后更新者
    */

   private String lastUpdator;

   /**
    * 最后更新时间
    */
   private String lastUpdateTime;

   public void setVersionId(String versionId) {
      this.versionId = versionId;
   }

   /**
    * updateVersionInfos builds its request path from this value, so it must be set before an
    * update is sent.
    */
   public String getVersionId() {
      return versionId;
   }

   public void setPreVersion(String preVersion) {
      this.preVersion = preVersion;
   }

   /**
    * Holds the version this one depends on, stored as text; nothing here checks it against
    * curVersion.
    */
   public String getPreVersion() {
      return preVersion;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getDescription() {
      return description;
   }

   public void setReleaseDate(String releaseDate) {
      this.releaseDate = releaseDate;
   }

   public String getReleaseDate() {
      return releaseDate;
   }

   public void setReleaseTime(String releaseTime) {
      this.releaseTime = releaseTime;
   }

   public String getReleaseTime() {
      return releaseTime;
   }

   public void setCreator(String creator) {
      this.creator = creator;
   }

   public String getCreator() {
      return creator;
   }

   public void setCreateTime(String createTime) {
      this.createTime = createTime;
   }

   public String getCreateTime() {
      return createTime;
   }

   public void setLastUpdator(String lastUpdator) {
      this.lastUpdator = lastUpdator;
   }

   public String getLastUpdator() {
      return lastUpdator;
   }

   public void setLastUpdateTime(String lastUpdateTime) {
      this.lastUpdateTime = lastUpdateTime;
   }

   public String getLastUpdateTime() {
      return lastUpdateTime;
   }

   /**
    * curVersion is the version number the upgrade moves to, while versionId is the record key used
    * in paths.
    */
   public String getCurVersion() {
      return curVersion;
   }

   public void setCurVersion(String curVersion) {
      this.curVersion = curVersion;
   }

   /**
    * Returns null when the server omitted the field, so unboxing it into an int needs a null check
    * first.
    */
   public Integer getDefaultUpdateFlag() {
      return defaultUpdateFlag;
   }

   public void setDefaultUpdateFlag(Integer defaultUpdateFlag) {
      this.defaultUpdateFlag = defaultUpdateFlag;
   }

}
