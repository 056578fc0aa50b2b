/*
 * Decoded by Gson from the checkVersion response. Fields are matched by name, so an updateFlag
 * missing from the JSON stays at the int default 0.
 */
package cms.tmx.http.update.dto;

/**
 * 判断待升级的主预算单元是不是可升级的结果. <br/>
 * 
 */
public class CheckVersionResp {

   /**
    * 升级标志
    */
   private int updateFlag;
   
   /**
    * 版本号
    */
   private String version;

   public void setUpdateFlag(int updateFlag) {
      this.updateFlag = updateFlag;
   }

   public int getUpdateFlag() {
      return updateFlag;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getVersion() {
      return version;
   }

}
