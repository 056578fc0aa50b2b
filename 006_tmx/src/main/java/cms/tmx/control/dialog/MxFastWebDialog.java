/*
 * Plain JavaFX dialog around a FastWebBrowserPart, holding an optional DlgCtrl. launch blocks
 * until the dialog closes and returns its result, and disposeBrowser releases the part's browser
 * when one exists.
 */
package cms.tmx.control.dialog;

import cms.tmx.jxb.FastWebBrowserPart;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class MxFastWebDialog extends Dialog<ButtonType>{
	private FastWebBrowserPart obj;
	private DlgCtrl ctrl;
	
	public MxFastWebDialog(FastWebBrowserPart obj) {
		this.obj = obj;
	}
	
	public FastWebBrowserPart getObj() {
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
		if(obj.getBrowser()!=null){
			obj.getBrowser().dispose();
		}
	}
	

}
