/*
 * Wraps the native calls in one lazily created singleton whose methods are all synchronized on
 * that instance, so at most one thread at a time is inside a native call made through this class.
 * Each method forwards its arguments unchanged and returns the native result as is; startup uses
 * the order CreateApi, RegisterSpi, then Init, with ReleaseApi after a failed Init.
 */
package ObteNo;

public class ObteNoService {
	
	private static ObteNoService instance = null;

	  /**
	   * Synchronizing makes the null check and the assignment atomic, so concurrent first callers
	   * still receive the same instance.
	   */
	  public static synchronized ObteNoService getInstance() {
	    if (instance == null) {
	      instance = new ObteNoService();
	    }
	    return instance;
	  }

	  /**
	   * Private so that getInstance is the only way to obtain an object.
	   */
	  private ObteNoService() {
	  }
	  
	  /**
	   * The first call to any forwarding method triggers ObteNoJNI's static initializer and with
	   * it the native library load.
	   */
	  public synchronized boolean CreateApi(String jniLogPath) {
		   return ObteNoJNI.CreateApi(jniLogPath);
	  }
	   
	  public synchronized void ReleaseApi() {
		  ObteNoJNI.ReleaseApi();
	  }
	   
	  public synchronized void RegisterSpi(ObteNoCallbackInterface cb) {
		  ObteNoJNI.RegisterSpi(cb);
	  }
	   
	  public synchronized int GetLastErrorCode() {
		  return ObteNoJNI.GetLastErrorCode();
	  }
	   
	  public synchronized String GetLastErrorMessage() {
		  return ObteNoJNI.GetLastErrorMessage();
	  }
	   
	  public synchronized int Init(int timeout) {
		return ObteNoJNI.Init(timeout);
	  }
	   
	  public synchronized long Login(int systemType, String account, int accountType, String password) {
		return ObteNoJNI.Login(systemType, account, accountType, password);
	  }
	   
	  public synchronized int Logout(long sessionId) {
		return ObteNoJNI.Logout(sessionId);
	  }
	   
	  public synchronized int InsertAlgoOrder(String engineName, String algoType, int reqId, String reqInfo) {
		return ObteNoJNI.InsertAlgoOrder(engineName, algoType, reqId, reqInfo);
	  }
	   
	  public synchronized int CancelAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo) {
		return ObteNoJNI.CancelAlgoOrder(engineName, algoOrderId, reqId, reqInfo);
	  }
	   
	  public synchronized int ModifyAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo) {
		return ObteNoJNI.ModifyAlgoOrder(engineName, algoOrderId, reqId, reqInfo);
	  }
	  
	  public synchronized int PauseAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo) {
		return ObteNoJNI.PauseAlgoOrder(engineName, algoOrderId, reqId, reqInfo);
	  }
	  
	  public synchronized int QueryAlgoOrder(String engineName, String algoOrderId, int reqId, String reqInfo) {
		return ObteNoJNI.QueryAlgoOrder(engineName, algoOrderId, reqId, reqInfo);
	  }
	  
	  public synchronized int QueryEntrust(String engineName, String algoOrderId, int reqId, String reqInfo) {
		return ObteNoJNI.QueryEntrust(engineName, algoOrderId, reqId, reqInfo);
	  }
	  
	  public synchronized int QueryRealdone(String engineName, String algoOrderId, int reqId, String reqInfo) {
		return ObteNoJNI.QueryRealdone(engineName, algoOrderId, reqId, reqInfo);
	  }
}
