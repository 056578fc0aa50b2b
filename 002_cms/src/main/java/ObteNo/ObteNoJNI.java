/*
 * Declares the native entry points of the algorithm library as static methods and loads the
 * library when the class is first initialized, which happens on the first call to any of them. A
 * failed load is only logged, so the class still initializes and each native call later throws
 * UnsatisfiedLinkError.
 */
package ObteNo;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObteNoJNI {
	
	private static final Logger logger = LogManager.getLogger(CallBackInit.class);
	   //加载OrsClientApi dll库
	   static {
		   String sdkName = "ObteNo";
		   // Lower-casing lets the substring checks below match names such as "Windows 10" or
		   // "Linux" regardless of case.
		   String OS = System.getProperty("os.name").toLowerCase(); 
		   logger.info("Operating system = " + OS);
		   // On both Linux and Windows the file loaded is ObteNo.dll from the working
		   // directory; other systems only log and load nothing.
		   if (OS.indexOf("linux") >= 0 || OS.indexOf("windows") >= 0) {
			   try {
					// The path depends on the process working directory, so starting from another
					// directory makes the load fail.
					String baseDir = System.getProperty("user.dir") + File.separator;
					System.load(baseDir + sdkName + ".dll");
					logger.info("load " + sdkName + " dll/so end!");
				} catch (Throwable ex) {
					logger.error("OrsClientApi加载失败", ex);
				}
		   } 
		   else {
		      logger.info(sdkName + " is not supported for " + OS);
		   }
	   }	
	   
		/* 
		  ObteNo :: 算法组合套利Api的JNI接口:
		  包含: API创建、初始化、下单、查询、接收回报等功能.
		 */
	   public final static native boolean CreateApi(String jniLogPath);
	   
	   public final static native void ReleaseApi();
	   
	   public final static native void RegisterSpi(ObteNoCallbackInterface cb);
	   
	   public final static native int GetLastErrorCode();
	   
	   public final static native String GetLastErrorMessage();
	   
	   public final static native int Init(int timeout);
	   
	   public final static native long Login(int systemType, String account, int accountType, String password);
	   
	   public final static native int Logout(long sessionId);
	   
	   public final static native int InsertAlgoOrder(String engineName, String algoType, int reqId, String reqInfo);
	   
	   public final static native int CancelAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo);
	   
	   public final static native int ModifyAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo);
	   
	   public final static native int PauseAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo);
	   
	   public final static native int QueryAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo);
	    
	   public final static native int QueryEntrust(String engineName, String algoOrderId, int reqId, String reqInfo);
	    
	   public final static native int QueryRealdone(String engineName, String algoOrderId, int reqId, String reqInfo);
}
