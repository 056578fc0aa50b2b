/*
 * Builds a BondStrategy from the forward dialog's fields when the user confirms, adds it through
 * the price model, posts the returned id as "last.id" on the event service, then starts the
 * strategy under that id. A number that fails to parse or a failing model call ends in the catch
 * block, which alerts and returns false.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.data.StdBondForwardDeliver;
import cms.tmx.entity.strategy.BondStrategy;
import cms.tmx.http.api.OpStatus;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * 添加标准远期
 */
public class AddBondForwardDialog extends BondForwardDialog {

	AddBondForwardDialog() {
		super();
		fxml = "BondForwardDialog.fxml";
	}

	@Override
	protected boolean isOK(ButtonType bt) {
		BondStrategy params = new BondStrategy();
		try {
			params.setMarket(refItem.getMarket());
			params.setInstSecId(txtSecurity.getText());
			// Each deliverable of the chosen security is split by its active flag: the entry with
			// active 1 sets the active market and any other sets the inactive market, so with
			// several inactive entries the last one is kept.
			for (StdBondForwardDeliver deliver : map.get(txtSecurity.getText())) {
				if (deliver.getActive() == 1) {
					params.setActiveMarket(deliver.getMarket());
					continue;
				}
				params.setInactiveMarket(deliver.getMarket());
			}
			StdBondForward ref = (StdBondForward) txtSecurity.getUserData();
			params.setMarket(ref.getMarket());
			params.setActiveSecId(txtActiveSecurity.getText());
			params.setInactiveSecId(txtInactiveSecurity.getText());
			params.setIrr(Double.parseDouble(spnIrr.getEditor().getText()));

			// A yield is parsed only while its percent label is visible; when the label is hidden,
			// that yield is left unset.
			if (lbPercentActiveBid.isVisible()) {
				params.setActiveBidYield(Double.parseDouble(cmbActiveBidYtm.getEditor().getText()));
			}
			if (lbPercentActiveOffer.isVisible()) {
				params.setActiveOfferYield(Double.parseDouble(cmbActiveOfferYtm.getEditor().getText()));
			}
			if (lbPercentInactiveBid.isVisible()) {
				params.setInactiveBidYield(Double.parseDouble(cmbInactiveBidYtm.getEditor().getText()));
			}
			if (lbPercentInactiveOffer.isVisible()) {
				params.setInactiveOfferYield(Double.parseDouble(cmbInactiveOfferYtm.getEditor().getText()));
			}

			params.setActiveBidSource(cmbActiveBidYtm.getEditor().getText());
			params.setActiveOfferSource(cmbActiveOfferYtm.getEditor().getText());
			params.setActiveMarket(activeMarket);
			params.setInactiveBidSource(cmbInactiveBidYtm.getEditor().getText());
			params.setInactiveOfferSource(cmbInactiveOfferYtm.getEditor().getText());
			params.setInactiveMarket(inactiveMarket);
			params.setSpread(Double.parseDouble(spnDiff.getEditor().getText()));

			OpStatus status = priceModel.add(params);
			// 发送新增策略的id消息
			MEvent event = new MEvent();
			event.put("id", status.getData());
			es.postEvent("last.id", event);
			alert.alert(Alert.AlertType.INFORMATION, "新增成功");
			// An empty id still returns true, but the strategy is not started.
			if(status.getData().isEmpty()){
				alert.alert(Alert.AlertType.ERROR, "策略ID为空");
				return true;
			}
			priceModel.start(status.getData());
		} catch (Exception |MException e) {
			alert.alert(Alert.AlertType.ERROR, "新增失败：" + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
