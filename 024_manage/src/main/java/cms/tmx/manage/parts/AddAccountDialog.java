/*
 * Builds the add-account dialog: the basic-information tab is filled from an AddAccountBasic form,
 * and the sub-account tab stays disabled until that form reports a result. Rights checks are
 * registered on the save button and both tabs. The three commission and rule tabs are always
 * removed. getAccountId reads the new id from the same form.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.rights.IUiRightService;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class AddAccountDialog extends DialogObj{
	
	@FXML private Tab tabBasic;
	@FXML private Tab tabSecMng;
    @FXML private TabPane tabPane;
    @FXML private Tab tabCcsCommissionSet;
    @FXML private Tab tabCtpCommissionSet;
    @FXML private Tab tabCtpRuleSet;
    @Inject
    private AccountMngModel accntModel;
    @Inject
    private MObjFactory of;
    @Inject
    private IUiRightService model;
	
	private Party party;
	
	AddAccountBasic b;

	@FXML
	public void initialize() {
		// The model gets the party held when initialize runs; a later setParty call does not reach
		// the model.
		accntModel.setParentParty(party);
		b=of.create(AddAccountBasic.class);
		tabBasic.setContent(b.content);
		tabSecMng.disableProperty().set(true);
		tabPane.getTabs().remove(tabCcsCommissionSet);
		tabPane.getTabs().remove(tabCtpCommissionSet);
		tabPane.getTabs().remove(tabCtpRuleSet);
		
		//新增账户按钮的使用权控制
		model.registerCheck(b.btnSaveBasic, "saveAccountBasic");
		//基本信息账户页面的使用权控制
		model.registerCheckTabContent(tabBasic, "saveAccountBasic");
		//基本信息账户Tab页面的使用权控制
		model.registerCheckTabPane(tabPane, tabBasic, "saveAccountBasic");
		//二级账户Tab页面的使用权控制
		model.registerCheckTabPane(tabPane, tabSecMng, "querySecAccountControl", "addSecAccountControl", "delSecAccountControl");
		
		//根据所选的市场，点新增后加载不同的tab
		b.result.addListener((ob, old, now)->{
			// A null result changes nothing; true disables the sub-account tab, while false
			// enables it and loads market-specific content.
			if(now != null){
				if((boolean) now == true){
					tabSecMng.disableProperty().set(true);
				}else{
					tabSecMng.disableProperty().set(false);
					
					Account account = b.getAccount();
					// The market is chosen by substring tests on getSecExc in this order, so a
					// value matching one of these four codes gets the Ctp content even if it also
					// contains XCFE.
					if(account.getSecExc().contains(("CCFX")) || 
							account.getSecExc().contains(("XSGE")) || 
							account.getSecExc().contains(("XDCE")) ||
							account.getSecExc().contains(("XZCE"))){
						
						CtpSecAccountTabContent obj=of.create(CtpSecAccountTabContent.class);
						tabSecMng.setContent(obj.content);
						
					}
					else if(account.getSecExc().contains(("XCFE"))){
						
						CfetsSecAccountTabContent obj=of.create(CfetsSecAccountTabContent.class);
						tabSecMng.setContent(obj.content);
					}
					else{
	
						
						// Every other market, including an empty code, falls back to the Ccs
						// content; each false result creates new content that replaces the old.
						CcsSecAccountTabContent obj=of.create(CcsSecAccountTabContent.class);
						tabSecMng.setContent(obj.content);
					}
					//权限控制
					model.registerCheckTabContent(tabSecMng,"addSecAccountControl", "delSecAccountControl");
				}
			}
		});
		
	}
	

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] {ButtonType.CANCEL};
	}
	
	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}
	/**
	 * 获取新增的账户id
	 */
	public String getAccountId(){
		// Delegates to the basic form, so this is only meaningful after initialize has created it.
		return b.getAccountId();
	}


}
