/*
 * Callback contract handed to the native layer through RegisterSpi: two status callbacks carry a
 * code and a message, and seven order callbacks each carry an engine name, an order id, the
 * request id and the reply text.
 */
package ObteNo;

public interface ObteNoCallbackInterface 
{
	public void OnShowRunInfo(int logLevel, String msg);
	
	public void OnConnectEvent(int eventId, String msg);
	
	public void OnInsertAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo);
	
	public void OnCancelAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo);
	
	public void OnModifyAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo);
	
	public void OnPauseAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo);
	
	public void OnQueryAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo);
	
	public void OnQueryEntrust(String engineName, String algoOrderId, int reqId, String rspInfo);
	
	public void OnQueryRealdone(String engineName, String algoOrderId, int reqId, String rspInfo);
}
