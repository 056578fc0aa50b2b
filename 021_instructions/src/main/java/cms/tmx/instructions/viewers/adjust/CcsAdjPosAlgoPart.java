/*
 * Abstract base for the fund-account rebalancing panels built on AdjPosAlgoPart. It binds the
 * capital combo to the capital model, opens the account dialog, and selects the first account by
 * default. It also removes adjustment types the user has no permission for. Subclasses supply the
 * adjust and capital models through the abstract getters.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoCapitalModel;
import cms.tmx.javafx.MxNode;

import java.util.Iterator;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CcsAdjPosAlgoPart extends AdjPosAlgoPart<CcsFundAccount> {
	private static final Logger logger = LogManager.getLogger(CcsAdjPosAlgoPart.class);

	@Override
	protected void initCapital() {
		cmbCapital.setItems(getCapitalModel().getListFund());
		// Pushes the current selection to the capital model once. The listener then keeps the
		// model in sync, reruns the trial and clears the adjust money on every change.
		getCapitalModel().selectedFund(cmbCapital.getSelectionModel().getSelectedItem());
		cmbCapital.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			getCapitalModel().selectedFund(now);
			clearThenTrial();
			txtAdjMoney.clear();
		});
	}

	/*
	 * 选择账号
	 */
	@FXML
	@Override
	protected void setCapital() {
		CcsAdjPosCapitalDialog obj = of.create(CcsAdjPosCapitalDialog.class);
		obj.setCapitalModel(getCapitalModel());
		MxDialog dialog = df.create(obj, "选择证券账号");
		// On OK, selects the dialog's chosen fund in the combo, which fires the listener above,
		// and refreshes the item accounts. Any other button resets the capital model.
		if (dialog.launch().equals(ButtonType.OK)) {
			cmbCapital.getSelectionModel().select(getCapitalModel().getSelectedFund());
			getModel().setItemAccount();
		} else {
			getCapitalModel().reset();
		}
	}

	@Override
	protected void setParam() {
		cmbCapital.getSelectionModel().select(0);
	}

	/**
	 * 根据权限过滤调仓类型
	 */
	@Override
	protected void adjTypeControl() {
		// The iterator lets items be removed while looping. Type raw "1" is checked against the
		// derict function id and every other type against terget. For example, without the derict
		// permission, type "1" disappears from the combo.
		Iterator<MxNode> iterator = cmbAdjType.getItems().iterator();
		while (iterator.hasNext()) {
			MxNode node = iterator.next();
			String funcId = "cms.tmx.instructions.part.ccs.adj.terget";
			if (node.getRaw().equals("1"))
				funcId = "cms.tmx.instructions.part.ccs.adj.derict";
			boolean authority = right.registerCheck(new String[] { funcId });
			if (!authority)
				iterator.remove();
		}

		// Selects the first remaining type only if at least one survived the filter.
		if (!cmbAdjType.getItems().isEmpty())
			cmbAdjType.getSelectionModel().select(0);
	}

	/**
	 * 调仓算法-调仓模型
	 */
	@Override
	protected abstract AdjPosAlgoModel getModel();

	@Override
	protected abstract CcsAdjPosAlgoCapitalModel getCapitalModel();

}
