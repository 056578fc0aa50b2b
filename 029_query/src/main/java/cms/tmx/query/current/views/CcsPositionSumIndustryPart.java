/*
 * Shows current positions summed by industry on top of the inherited position view. premise
 * decides which positions are kept, and lstnExtendOperation gives each position in a list its
 * percentage shares. sumList then folds the positions into one row per industry, with cost and
 * market-value totals and their shares, and puts them in posiSumList, which backs the table. An
 * asset-group combo narrows the fund and securities account pickers to the chosen group's
 * investors. The zero-position check box calls the inherited search listener.
 */
package cms.tmx.query.current.views;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.PositionCarriedForwardModel;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class CcsPositionSumIndustryPart extends CcsPositionPart {

	@FXML
	private TableColumn<CcsPosition, String> colAccName;
	@FXML
	private TableColumn<CcsPosition, String> colIndustry;
	@FXML
	private TableColumn<CcsPosition, Number> colCarryBuyCostAmt;
	@FXML
	private TableColumn<CcsPosition, Number> colCarryBuyCostAmtRate;
	@FXML
	private TableColumn<CcsPosition, Number> colPosiCapital;
	@FXML
	private TableColumn<CcsPosition, Number> colPosiCapitalRate;
	@FXML
	private CheckBox cbZero;
	@Inject
	protected PositionCarriedForwardModel model;


	@FXML
	protected ComboBox<AssetGrp> cbAssetGrp;

	@FXML
	protected CheckComboBox<FundAccount> ccmbAccnt;


	@Inject
	private AccountMngServiceImpl accMngService;

	@Inject
	private EPartService eps;

	@Inject
	private PositionFactory positionFactory;

	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;

	@Inject
	private IAssetGrpApi assetGrpApi;

	@Inject
	private IBaseApi iba;

	/**
	 * All fund accounts, loaded in initialize before initAssetGrp; the asset-group listener
	 * filters its picker items from this list.
	 */
	private List<FundAccount> fundAccs = new ArrayList<>();
	/**
	 * Per-industry summary rows; createTable binds its list to the table and sumList refills it.
	 */
	private MxList<CcsPosition> posiSumList = new MxList<>();

	private static final Logger logger = LogManager.getLogger(CcsPositionSumIndustryPart.class);

	//剔除0持仓勾选变化时重新查询
	private InvalidationListener lstnZero = ob -> {
		new AssetGrp();
		lstnSearch.invalidated(null);
	};


	@Override
	protected URL getFXMLLocation() {
		return this.getClass().getResource(this.getClass().getSimpleName() + ".fxml");
	}

	@FXML
	@Override
	public void initialize() {
		// The parent must initialize first, since fundService and the inherited controls used
		// below come from it.
		super.initialize();
		fundAccs = fundService.getAllFundAccountList();

		initAssetGrp();
		initCBZero();

		// The listener is attached before this, so if the box was not already selected, this
		// change fires lstnZero and a search.
		cbZero.setSelected(true);
		// 不展示过滤框
		initFilter();
	}

	private void initFilter() {
		cmbFilter.setVisible(false);
	}

	private void initCBZero() {
		cbZero.selectedProperty().addListener(lstnZero);
	}

	private void initAssetGrp() {
		//默认加载属于我的资产组和全部选项
		try {

			// The "全部" entry is added before any call that can throw, so it is always index 0,
			// even when loading the groups fails.
			AssetGrp asset = new AssetGrp();
			asset.setId("全部");
			asset.setName("全部");
			cbAssetGrp.getItems().add(asset);

			List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);

			List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());

			List<AssetGrp> listAsset = new ArrayList<>();
			listAssetQuery.forEach(item -> {
				// A group is kept only if the post's id list also holds its id and its type raw
				// value is "1"; any other type is dropped.
				if (listAssetId.contains(item.getId()) && "1".equals(item.getType().getRaw())) {
					listAsset.add(item);
				}
			});

			for (AssetGrp assetGrp : listAsset) {
				// The asset-unit id is comma-separated account ids, e.g. "A1,A2" looks up A1 and
				// A2 and adds each found account's investor id; ids with no account are skipped.
				String[] ids = assetGrp.getAssetUnitId().split(",");
				for (String accntId : ids) {
					Account acc = accMngService.getAccountById(accntId);
					if (acc != null) {
						assetGrp.getInvestorIds().add(acc.getInvestorId());
					}
				}
			}
			cbAssetGrp.getItems().addAll(listAsset);
		} catch (MException e) {
			logger.error("资产组初始化失败", e);
		}


		// Selecting before the listener is registered keeps this initial selection from rebuilding
		// the pickers.
		cbAssetGrp.getSelectionModel().select(0);

		// Each change rebuilds both pickers: fundAll or secAccAll first, then every account, or
		// for a real group only those whose investor id is in its investorIds, all checked; the
		// inherited picker hooks run afterwards.
		cbAssetGrp.getSelectionModel().selectedItemProperty().addListener((ob, oldV, newV) -> {
			AssetGrp selected = newV;

			if (!"全部".equals(selected.getId())) {
				ccmbAccnt.getItems().clear();
				ccmbAccnt.getItems().add(fundAll);
				List<FundAccount> funds = new ArrayList<>();

				for (FundAccount fa : fundAccs) {
					if (selected.getInvestorIds().contains(fa.getInvestId())) {
						funds.add(fa);
					}
				}
				ccmbAccnt.getItems().addAll(funds);
				ccmbAccnt.getCheckModel().checkAll();
				ccmbSecAcc.getItems().clear();
				ccmbSecAcc.getItems().add(secAccAll);
				List<SecAccount> secAccs = new ArrayList<>();

				for (SecAccount fa : listSecAccnt) {
					if (selected.getInvestorIds().contains(fa.getInverstorId())) {
						secAccs.add(fa);
					}
				}
				ccmbSecAcc.getItems().addAll(secAccs);
				ccmbSecAcc.getCheckModel().checkAll();

			} else {
				ccmbAccnt.getItems().clear();
				ccmbAccnt.getItems().add(fundAll);
				ccmbAccnt.getItems().addAll(fundAccs);
				ccmbAccnt.getCheckModel().checkAll();

				ccmbSecAcc.getItems().clear();
				ccmbSecAcc.getItems().add(secAccAll);
				ccmbSecAcc.getItems().addAll(listSecAccnt);
				ccmbSecAcc.getCheckModel().checkAll();
			}

			this.ccmbAccntLis();
			this.initPosFilterSecAcc();

		});

	}


	@Override
	public boolean premise(CcsPosition order) {
		// 质押证券不显示
		if (model.getPledgeCode().contains(order.getSecId())) {
			return false;
		}

		// 剔除0持仓
		if (cbZero.isSelected() && (order.getTotalVol() < 0 || order.getTotalVol() == 0)) {
			return false;
		}

		return super.premise(order);
	}

	@Override
	public void lstnExtendOperation(List<CcsPosition> list) {

		// First pass totals market value and total P/L; the second pass turns each position into a
		// percentage share of those totals, rounded to 2 places, or 0 when a total is 0. E.g.
		// capitalizations 300 and 100 give 75.0 and 25.0.
		double capital = 0;
		double totalPl = 0;

		for (CcsPosition posi : list) {
			capital += posi.getCapitalization();
			totalPl += posi.getTotalPl();
		}

		for (CcsPosition posi : list) {

			double capitalPrecent = 0;
			if (capital != 0) {
				capitalPrecent = posi.getCapitalization() * 100 / capital;
			}
			posi.setCapitalPrecent(formatScale(capitalPrecent, 2));

			double totalPlPrecent = 0;
			if (totalPl != 0) {
				totalPlPrecent = posi.getTotalPl() * 100 / totalPl;
			}
			posi.setTotalProfitLossPrecent(formatScale(totalPlPrecent, 2));


			double plRate = 0;
			if (posi.getCarryBuyCostAmtNew() != 0) {
				// Return on carried cost, e.g. floatPl 12 over cost 400 gives 3.0.
				plRate = posi.getFloatPl() * 100 / posi.getCarryBuyCostAmtNew();
			}
			posi.setPlRate(formatScale(plRate, 2));
		}
		sumList(list);


	}

	private void sumList(List<CcsPosition> posis) {
		// list keeps industries in first-seen order for display, while map finds an industry's
		// row; both hold the same objects.
		List<CcsPosition> list = new LinkedList<>();
		Map<String, CcsPosition> map = new HashMap<>();
		double buyCostAmtSum = 0;
		double capitalizationSum = 0;
		boolean flag = false;

		for (CcsPosition posi : posis) {
			String key = getKey(posi);
			// If any position's investor differs from the first one's, flag is set and every summed
			// row later loses its investor.
			if (!posi.getInvestorId().equals(posis.get(0).getInvestorId())) {
				flag = true;
			}
			// The first position of an industry is copied into a fresh object from the factory for
			// its market group. Later ones add only cost and market value, so other fields keep
			// the first position's values.
			if (map.get(key) == null) {
				CcsPosition ccsPosi = CcsPosition.class.cast(positionFactory.create(posi.getMarketGrp()));
				ccsPosi.update(posi);
				list.add(ccsPosi);
				map.put(key, ccsPosi);
			} else {
				CcsPosition oldPosi = map.get(key);

				double buyCostAmt = posi.getCarryBuyCostAmtNew();
				double capitalization = posi.getCapitalization();
				double buyCostAmtOld = oldPosi.getCarryBuyCostAmtNew();
				double capitalizationOld = oldPosi.getCapitalization();

				oldPosi.setCarryBuyCostAmtNew(buyCostAmtOld + buyCostAmt);
				oldPosi.setCapitalization(capitalizationOld + capitalization);
			}
		}


		// On an empty input the map is empty, so posis.get(0) is never reached and the table is
		// cleared.
		for (String key : map.keySet()) {
			if (flag) {
				map.get(key).setInvestorId("");
				map.get(key).setInvestorName("");
			} else {
				map.get(key).setInvestorId(posis.get(0).getInvestorId());
				map.get(key).setInvestorName(posis.get(0).getInvestorName());
			}

			buyCostAmtSum += map.get(key).getCarryBuyCostAmtNew();
			capitalizationSum += map.get(key).getCapitalization();
		}

		for (CcsPosition ccsPosition : list) {
			// Shares of the summed totals, not rounded here; e.g. industry costs 300 and 100 give
			// 75 and 25. A zero row or zero total gives 0.
			ccsPosition.setCarryBuyCostAmtRate(ccsPosition.getCarryBuyCostAmtNew() != 0 && buyCostAmtSum != 0 ? ccsPosition.getCarryBuyCostAmtNew() / buyCostAmtSum * 100 : 0);
			ccsPosition.setPosiCapitalRate(ccsPosition.getCapitalization() != 0 && capitalizationSum != 0 ? ccsPosition.getCapitalization() / capitalizationSum * 100 : 0);
		}

		posiSumList.update(list);

	}

	private String getKey(final CcsPosition posi) {
		// 按行业汇总
		return posi.getIndustry();


	}

	private double formatScale(final double d, final int scale) {
		// new BigDecimal(double) keeps the exact binary value before rounding half-up, so 2.675,
		// stored just below that, becomes 2.67.
		return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void createTable() {

		// A double click sends TRADE_PANEL_SET_CODE and a single click TRADE_PANEL_SET_ZY_CODE;
		// both carry the same fields from the selected row, and nothing is sent when no row is
		// selected.
		tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2) {
				CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
				if (pos != null) {
					String code = pos.getSecId();
					// 发送交易面板定位事件
					MEvent eCall = new MEvent();
					eCall.put(MxDict.SEC_CODE, code);
					eCall.put(MxDict.SEC_TYPE, pos.getSecType());
					eCall.put("parent_id", p.getParent().getParent().getId());
					eCall.put(MxDict.COUNT, pos.getCanVol());
					// Sell side is flagged when the available volume is zero or more.
					eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
					eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
					eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
					es.sendEvent(MxDict.TRADE_PANEL_SET_CODE, eCall);
				}
			} else if (event.getClickCount() == 1) {
				CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
				if (pos != null) {
					String code = pos.getSecId();

					// 发送交易面板定位事件
					MEvent eCall = new MEvent();
					eCall.put(MxDict.SEC_CODE, code);
					eCall.put(MxDict.SEC_TYPE, pos.getSecType());
					eCall.put("parent_id", p.getParent().getParent().getId());
					eCall.put(MxDict.COUNT, pos.getCanVol());
					eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
					eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
					eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
					es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
				}
			}

		});
		//账户
		colAcc.setCellValueFactory(
			cellData -> cellData.getValue().investorIdProperty());
		//账户名称
		colAccName.setCellValueFactory(
			cellData -> cellData.getValue().investorNameProperty());
		colAccName.setCellFactory(column -> new TooltipTableCell<CcsPosition, String>() {
			@Override
			public String tooltip() {
				return getValue() == null ? "" : getValue().investorNameProperty().get();
			}
		});
		//投资部成本金额
		colCarryBuyCostAmt.setCellValueFactory(
			cellData -> cellData.getValue()
				.carryBuyCostAmtNewProperty());
		colCarryBuyCostAmt.setCellFactory(column -> new DoubleTableCell());
		//持仓市值
		colPosiCapital.setCellValueFactory(
			cellData -> cellData.getValue()
				.capitalizationProperty());
		colPosiCapital.setCellFactory(column -> new DoubleTableCell());
		//成本占比
		colCarryBuyCostAmtRate.setCellValueFactory(
			cellData -> cellData.getValue()
				.carryBuyCostAmtRateProperty());
		colCarryBuyCostAmtRate.setCellFactory(column -> new DoubleTableCell());
		//持仓占比
		colPosiCapitalRate.setCellValueFactory(
			cellData -> cellData.getValue()
				.posiCapitalRateProperty());
		colPosiCapitalRate.setCellFactory(column -> new DoubleTableCell());
		//行业
		colIndustry.setCellValueFactory(
			cellData -> cellData.getValue().industryProperty());

		// Drops inherited columns that the per-industry summary does not fill: cost, cost amount,
		// today's realized P/L, percent and yield.
		tablePosition.getColumns().remove(colCost);
		tablePosition.getColumns().remove(colCostAmt);
		tablePosition.getColumns().remove(colTodayRealizedPl);
		tablePosition.getColumns().remove(colPercent);
		tablePosition.getColumns().remove(colYield);

		tablePosition.setPlaceholder(new Label());

		// The table shows the summed rows from posiSumList, not the raw positions.
		tablePosition.setItems(posiSumList.getList());

		TableUtils.orgnizeClmWidth(tablePosition);

	}

	@FXML
	@Override
	public void refresh() {
		// Re-querying goes through the injected carried-forward model that getModel returns.
		this.getModel().query();
	}

	@FXML
	@Override
	public void copy() {
		TableUtils.copyContentWithTwoHead(tablePosition, 0, 0);
	}

	@FXML
	@Override
	public void exportExcel() {
		try {
			ExcelUtils.writeOneOrTwoHeadExcel(tablePosition, "持仓行业统计");
		} catch (Exception e2) {
			logger.error("导出EXCEL异常", e2);
			// A failed export is logged and shown as an error alert with the exception's message.
			super.alert.alert(Alert.AlertType.ERROR, e2.getMessage());
		}
	}

	@Override
	public CcsPositionModel getModel() {
		// Exposes the injected PositionCarriedForwardModel as the CcsPositionModel.
		return model;
	}

}
