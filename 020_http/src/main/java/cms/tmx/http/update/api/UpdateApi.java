/*
 * Client for the update service's HTTP endpoints, all under the inherited base url with "/updates"
 * appended once in init. Each public method builds a resource path, sends it through the inherited
 * doGet, doPutWithUrl, doPostWithUrl or doDeleteWithUrl helpers, and decodes the returned JSON
 * with the inherited gson. When a helper returns a null body, the method passes an OpStatus with
 * status 10 to checkStatus before any decoding. The only shared state is the url field, so init
 * must run before any request method is called.
 */
package cms.tmx.http.update.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.update.dto.AddVersionReq;
import cms.tmx.http.update.dto.CheckVersionResp;
import cms.tmx.http.update.dto.GetVersionInfoResp;
import cms.tmx.http.update.dto.GetVersionInfosReq;
import cms.tmx.http.update.dto.Member;
import cms.tmx.http.update.dto.UpdateMembersReq;
import cms.tmx.http.update.dto.VersionInfo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 升级. <br/>
 * 
 */
@Creatable
@Singleton
public class UpdateApi extends HttpService {

   @PostConstruct
   @Override
   protected void init() {
      // The base initialization runs first, so the "/updates" suffix is appended to whatever url
      // it leaves behind.
      super.init();
      // Because the class is a singleton and this runs as its post-construct step, the suffix is
      // added once; calling init again would append it a second time.
      url = url + "/updates";
   }

   /**
    * 升级版本查询
    * 
    * @param req
    *           查询参数
    * @return 升级版本信息
    * @throws MException
    */
   public List<VersionInfo> getVersionInfos(GetVersionInfosReq req) throws MException {
      // The dates are joined into the path as plain text, giving url + "/versionInfos/" + begin +
      // "/" + end. A null date becomes the literal text "null".
      String respBody = doGet(url + "/versionInfos/" + req.getBeginDate() + "/" + req.getEndDate());

      // The same null-body check opens every method in this class, so a missing response is
      // reported through checkStatus with the same status value everywhere.
      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }

      // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
      // VersionInfo objects for the JSON array rather than generic maps.
      Type type = new TypeToken<ArrayList<VersionInfo>>() {
      }.getType();
      return gson.fromJson(respBody, type);
   }

   
   /**
    * 删除版本
    * 
    * @param versionId
    * @throws MException
    */
   public void deleteVersionInfos(String versionId) throws MException {
      // The DELETE request carries an empty body and names the target version only through the
      // path.
      String respBody = doDeleteWithUrl("delete version", "", url + "/versionInfos/" + versionId);
      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }
   }

   /**
    * 升级版本id查询
    * 
    * @param versionId
    *           版本id
    * @return 升级版本详细信息
    * @throws MException
    */
   public VersionInfo getVersionInfosById(String versionId) throws MException {
      String respBody = doGet(url + "/versionInfos/" + versionId);
      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }
      // The server nests the record under a versionInfo key, so the body is read into the
      // GetVersionInfoResp wrapper and then unwrapped.
      GetVersionInfoResp resp = gson.fromJson(respBody, GetVersionInfoResp.class);
      return resp.getVersionInfo();
   }

   /**
    * 版本更新
    * 
    * @param req
    * @return
    */
   public VersionInfo updateVersionInfos(AddVersionReq req) throws MException {
      // The path takes its id from req.getVersionInfo().getVersionId(), so the request must carry
      // a non-null VersionInfo before this call. The whole request, user included, is also sent as
      // the body.
      String respBody = doPutWithUrl("update versionInfo", gson.toJson(req), url + "/versionInfos/" + req.getVersionInfo().getVersionId());
      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }

      // The update response uses the same wrapped shape as the by-id query, while the add response
      // is decoded directly as a VersionInfo.
      GetVersionInfoResp resp = gson.fromJson(respBody, GetVersionInfoResp.class);
      return resp.getVersionInfo();
   }

   /**
    * 版本新增
    * 
    * @param req
    * @return
    */
   public VersionInfo addVersionInfos(AddVersionReq req) throws MException {
      String respBody = doPostWithUrl("add versionInfo", gson.toJson(req), url + "/versionInfos");
      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }

      // Unlike update, the add response is read as a bare VersionInfo object with no wrapper.
      return gson.fromJson(respBody, VersionInfo.class);
   }

   /**
    * 系统自动升级时排除的主预算单元集合列表查询
    * 
    * @return
    */
   public List<Member> getMembersExcludes() throws MException {
      // Exclusions are a single global set with no version in the path, whereas includes are kept
      // per version.
      String respBody = doGet(url + "/members/excludes");
      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }
      Type type = new TypeToken<ArrayList<Member>>() {
      }.getType();
      return gson.fromJson(respBody, type);
   }

   /**
    * 系统自动升级时排除的主预算单元集合更改
    * 
    * @param req
    */
   public void updateMembersExcludes(UpdateMembersReq req) throws MException {
      String respBody = doPutWithUrl("update Members Excludes", gson.toJson(req), url + "/members/excludes");

      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }
   }

   /**
    * 执行自动升级的主预算单元集合列表查询
    * 
    * @param versionId
    *           版本id
    * @return 主预算单元集合列表
    * @throws MException
    */
   public List<Member> getMembersIncludes(String versionId) throws MException {
      String respBody = doGet(url + "/members/includes/" + versionId);
      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }

      Type type = new TypeToken<ArrayList<Member>>() {
      }.getType();
      return gson.fromJson(respBody, type);
   }

   /**
    * 执行自动升级的主预算单元集合更改
    * 
    * @param req
    *           更改的主预算单元
    */
   public void updateMembersIncludes(UpdateMembersReq req, String versionId) throws MException {
      // The version id goes into the path, not into the request body.
      String respBody = doPutWithUrl("update Members Includes", gson.toJson(req), url + "/members/includes/" + versionId);

      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }
   }

   /**
    * 判断待升级的主预算单元是不是可升级
    * 
    * @param version
    * @param mac
    * @return
    * @throws MException
    */
   public CheckVersionResp checkVersion(String version, String mac) throws MException {
      // The path is url + "/" + version + "/" + mac, so version and mac become the two path
      // segments directly after "/updates".
      String respBody = doGet(url + "/" + version + "/" + mac);

      if (respBody == null) {
         OpStatus status = new OpStatus();
         status.setStatus(10);
         checkStatus(status);
      }
      
      return gson.fromJson(respBody, CheckVersionResp.class);
   }

}
