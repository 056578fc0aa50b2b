/*
 * Supplies one shared Gson instance built with custom adapters for four strategy enums. The
 * instance is created lazily in a nested holder class, so the enum adapters are registered exactly
 * once before the first caller gets it.
 */
package cms.tmx.http.utils;

import cms.tmx.http.api.strategy.dto.ExecModeType;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrdType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 提供一个可用的序列化和反序列化的java对象的 {@link Gson}. <br/>
 * 
 */
public class GsonFactory {

   /**
    * 返回一个可用的 {@link Gson} 实例。
    * 
    * @return Gson 实例
    */
   public static Gson getInstance() {
      // The first access to GsonHolder triggers its class initialization, which the JVM runs once
      // and thread-safely, so every caller gets the same fully built instance without locking.
      return GsonHolder.gson;
   }

   /**
    * 创建一个用于序列化和反序列化的 {@link Gson} 对象.static Gson instance
    * 
    */
   private static class GsonHolder {
      private static Gson gson;

      static {
         GsonBuilder gb = new GsonBuilder();
         // Each enum adapter is constructed with that enum's unknown or undefined constant and is
         // registered before create(), since a built Gson cannot take more adapters.
         gb.registerTypeAdapter(MatchType.class, new GsonEnumTypeAdapter<MatchType>(MatchType.UNKNOWN_MATCHTYPE));
         gb.registerTypeAdapter(OrdStatus.class, new GsonEnumTypeAdapter<OrdStatus>(OrdStatus.ORD_STATUS_UNDEFINED));
         gb.registerTypeAdapter(OrdType.class, new GsonEnumTypeAdapter<OrdType>(OrdType.ORD_TYPE_UNDEFINED));
         gb.registerTypeAdapter(ExecModeType.class, new GsonEnumTypeAdapter<ExecModeType>(ExecModeType.EXEC_MODE_TYPE_UNDEFINED));
         gson = gb.create();
      }
   }

}
