/*
 * Declares static native calls backed by Windows DLLs in the dll folder under the working
 * directory; they fill a DeepSuperviseResp or take a char buffer, and each returns an int. The
 * class initializer loads the first library before the second. A load failure is only logged, so
 * calling a native method afterwards throws UnsatisfiedLinkError instead of failing at class load.
 */
package cms.tmx.jni;

import cms.tmx.jni.struct.DeepSuperviseResp;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class DeepSuperviseUserApi {
  private static final Logger logger = LogManager.getLogger(DeepSuperviseUserApi.class);
  static {
    try {
      //先加载
      String 动态路径 = System.getProperty("user.dir") + File.separator + "dll" + File.separator + "windatacollect.dll";
      System.load(动态路径);
      //再加载
      动态路径 = System.getProperty("user.dir") + File.separator + "dll" + File.separator + "femas_jni.dll";
      System.load(动态路径);
    } catch (Throwable e) {
      logger.error("加载静态库出错",e);
    }
  }
  
  public static void main(String[] args) {
    System.out.println("hello");
  }
  
  public native static int prepareUserCertificate(String appCodeStr, String userCodeStr, DeepSuperviseResp resp);
  
  public native static int registerRspUserCertificate(char[] acUserInfoBuf);
  
  public native static int getUserLocalSystemInfo(DeepSuperviseResp resp);
  
  public native static int staticGetUserLocalSystemInfo(DeepSuperviseResp resp); 
  
  public native static int ctpGetSystemInfo(DeepSuperviseResp resp);
}
