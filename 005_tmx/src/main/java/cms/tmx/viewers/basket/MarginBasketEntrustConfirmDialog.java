/*
 * Confirms margin basket orders using the basket confirmation dialog's behaviour and layout.
 */
package cms.tmx.viewers.basket;

import cms.tmx.trade.views.basket.BasketEntrustConfirmDialog;

/**
 * Order confirmation of a margin basket: the basket confirmation dialog, in its view.
 */
public class MarginBasketEntrustConfirmDialog extends BasketEntrustConfirmDialog {

	@Override
	public String getPath() {
		// Returns the parent dialog's FXML resource, so the margin dialog shares its layout.
		return "/cms/tmx/trade/views/basket/BasketEntrustConfirmDialog.fxml";
	}
}
