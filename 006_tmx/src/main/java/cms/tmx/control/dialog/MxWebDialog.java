/*
 * Plain JavaFX dialog around a WebBrowserPart, holding an optional DlgCtrl. launch blocks until
 * the dialog closes and returns its result, and disposeBrowser disposes the browser held by the
 * part's browser view when a view exists.
 */
package cms.tmx.control.dialog;

import cms.tmx.jxb.WebBrowserPart;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class MxWebDialog extends Dialog<ButtonType>{
	private WebBrowserPart obj;
	private DlgCtrl ctrl;
	
	public MxWebDialog(WebBrowserPart obj) {
		this.obj = obj;
		
	}
	
	public WebBrowserPart getObj() {
		return obj;
	}
	
	public void setCtrl(DlgCtrl ctrl) {
		this.ctrl = ctrl;
	}
	
	public DlgCtrl getCtrl() {
		return ctrl;
	}
	
	public ButtonType launch() {
		showAndWait();
		return getResult();
	}
	
	public void disposeBrowser(){
		if(obj.getBrowserView()!=null){
			obj.getBrowserView().getBrowser().dispose();
		}
	}
	

}
