/*
 * Holds a list of ObSingleOrderStdBond items and listens to StdBondForwardOrderModel's changed
 * property through a weak invalidation listener.
 */
package cms.tmx.bond.models;

import cms.tmx.entity.trade.ObSingleOrderStdBond;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class StdBondUnfinishedOrderModel extends MxModel {

	private MxList<ObSingleOrderStdBond> mlist = new MxList<>();

	@Inject
	private StdBondForwardOrderModel orderModel;

	private InvalidationListener lstnModel = new InvalidationListener() {
		public void invalidated(Observable ob) {
		}
	};

	@PostConstruct
	private void init() {
		// The wrapper holds lstnModel only weakly, so the strong reference in the field keeps the
		// listener registered for as long as this model lives.
		orderModel.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
	}
}
