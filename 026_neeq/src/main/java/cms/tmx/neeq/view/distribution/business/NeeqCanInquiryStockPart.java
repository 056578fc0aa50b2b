/*
 * Backs a paged table of stock issues open for inquiry, which is filled from the injected
 * issue-info model and filtered by the search box. refresh re-runs the model query.
 * createTableView wires the cells, the double-click, the default sort, and binds the table to
 * mxList's page list, so anything that reads tableView.getItems() sees only the current page. Each
 * row's detail link selects that row and calls queryDetail, which pulls matching bid orders page
 * by page and shows one line per investor and shareholder pair in a dialog. oneKey gets the chosen
 * accounts through an event, builds items from the page rows and opens a batch inquiry dialog.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.IssueInfoItem;
import cms.tmx.entity.trade.NeeqInquiryDetail;
import cms.tmx.entity.trade.ObIssueInfoPurchaseNeeq;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.neeq.model.NeeqAccntAggreementQueryModel;
import cms.tmx.neeq.model.distribution.business.NeeqIssueInfoInquiryModel;
import cms.tmx.rights.IUiRightService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

/**
 * 新三板：可询价股票查询
 */
public class NeeqCanInquiryStockPart extends MxPagePart<IssueInfo, ObIssueInfoPurchaseNeeq> {

	@Inject
	private NeeqIssueInfoInquiryModel model;

	@Inject
	private MEventService es;
	@Inject
	private MxAlert alert;

	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;

	@Inject
	protected OrderServiceApi api;
	@Inject
	private HttpBaseApi baseApi;
	@Inject
	protected IFundAccountService fundApi;

	@FXML
	private TableColumn<ObIssueInfoPurchaseNeeq, Number> outstandingShare;

	@FXML
	private TableColumn<ObIssueInfoPurchaseNeeq, String> detail;

	/**
	 * 权限校验模块
	 */
	@Inject
	private IUiRightService rightModel;

	@FXML
	private Button btnOneKey;

	@Inject
	protected NeeqAccntAggreementQueryModel agreementModel;

	/**
	 * 重新 查询
	 */
	@FXML
	protected void refresh() {

		// Query and redraw run on the calling thread; on failure the alert is posted to the FX
		// thread with Platform.runLater and the error is logged.
		try {
			model.query();
			tableView.refresh();

		} catch (Exception | MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 协议授权检查
	 */
	private boolean checkAuth(CcsFundAccount fundAcc, SecAccount sec) {
		// The codes 1, 4 and 5 are passed through unchanged as the agreement types to check, and
		// the answer for this account pair comes from the agreement model.
		List<Integer> authList = Arrays.asList(1, 4, 5);
		return agreementModel.checkAuth(fundAcc, sec, authList);
	}

	/**
	 * 一键询价
	 */
	@FXML
	private void oneKey() {

		// The event is sent and then read back: 'data' and 'para' are taken from the same MEvent
		// after sendEvent returns, so this relies on a listener filling them during the send. The
		// raw List cast does not check element types.
		MEvent event = new MEvent();
		event.put("type", "2");
		es.sendEvent(MxTopic.NEEQ_ONE_KEY_CHECK_ACCNT, event);
		List<CcsFundAccount> cast = List.class.cast(event.get("data"));
		List<SecAccount> sec = List.class.cast(event.get("para"));

		// cast and sec must each hold exactly one entry before cast.get(0) and sec.get(0) are read.
		if (cast == null || cast.size() > 1 || cast.size() == 0 || sec == null || sec.size() != 1) {
			alert.alert(Alert.AlertType.WARNING, "\u8bf7\u9009\u62e9\u4e00\u4e2a\u8d44\u91d1\u8d26\u53f7\uff0c\u4ee5\u53ca\u4e00\u4e2a\u80a1\u4e1c\u4ee3\u7801\u8fdb\u884c\u4e00\u952e\u8be2\u4ef7");
			return;
		}
		
		// 协议授权检查
		CcsFundAccount fundAcc = cast.get(0);
		SecAccount secAcc = sec.get(0);
		
		// 资金账号
		String investorId = cast.get(0).getInvestId();
		// 股东代码
		String investorSecId = sec.get(0).getInverstorSecId();
		
		ObservableList<IssueInfoItem> list = FxUtils.newList();

		ObservableList<ObIssueInfoPurchaseNeeq> items = tableView.getItems();
		// Iterates the table's items, which createTableView bound to the current page of mxList,
		// so rows on other pages are not included.
		for (ObIssueInfoPurchaseNeeq obIssueInfoPurchaseNeeq : items) {
			
			// 授权检查
			boolean auth = this.checkAuth(fundAcc, secAcc);
			// checkAuth gets the same selected account pair on every pass, not row data; when it
			// returns false the row is skipped, and if every row is skipped the dialog opens with
			// an empty list.
			if (!auth) {
				continue;
			}
			// Each item copies the row, then gets a fixed trade status string and the chosen fund
			// account id and shareholder id.
			IssueInfoItem item = new IssueInfoItem();
			item.update(obIssueInfoPurchaseNeeq);
			item.setTradeStatus("\u8be2\u4ef7");
			item.setInvestorId(investorId);
			item.setInvestorsecId(investorSecId);
			list.add(item);
		}
		NeeqOneKeyInquiryDialog obj = of.create(NeeqOneKeyInquiryDialog.class);
		obj.setList(list);
		
		MxDialog dialog = df.create(obj, "\u4e00\u952e\u8be2\u4ef7");
		dialog.setBtnText(ButtonType.OK, "\u8be2\u4ef7");
		dialog.launch();
		
		// The result is read after launch returns. A null result ends with no message; otherwise
		// any failure picks an error alert and zero failures an information alert, both showing
		// the success and failure counts.
		Result result = obj.getResult();
		if (result == null) {
			return;
		}
		if (result.failed > 0) {
			alert.check(false, Alert.AlertType.ERROR, 
					("\u63d0\u4ea4\u6210\u529f" + result.successd + "\u7b14" + " " + "\u5931\u8d25" + result.failed + "\u7b14"));			
			return;
		}
		
		alert.check(false, Alert.AlertType.INFORMATION, 
				("\u63d0\u4ea4\u6210\u529f" + result.successd + "\u7b14" + " " + "\u5931\u8d25" + result.failed + "\u7b14"));
	}

	/**
	 * 复制
	 */
	@FXML
	private void copy() {
		// Copies mxList.getList() with column headers, rather than only the page bound to the
		// table.
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	/**
	 * 导出Excel
	 */
	@FXML
	public void exportExcel() {
		List<IssueInfo> listOrder = new ArrayList<>();
		// A snapshot is taken under the list's own lock, so the background export works on a
		// stable copy.
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getList());
		}

		// Writing runs on exe, off the FX thread; errors are logged there and the alert is pushed
		// back with Platform.runLater.
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listOrder, "\u53ef\u8be2\u4ef7\u80a1\u7968\u67e5\u8be2");
			} catch (Exception e) {
				logger.error("\u5bfc\u51faEXCEL\u5f02\u5e38", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	/**
	 * 初始化
	 */
	@Override
	protected void initialize() {
		
		// Base setup runs first, then btnOneKey is tied to its rights key through registerCheck.
		super.initialize();
		
		// 一键询价
		rightModel.registerCheck(btnOneKey, new String[] { "cms.tmx.neeq.part.inquiry.stock.query_oneKey" });
	}

	/**
	 * 过滤条件
	 */
	@Override
	protected boolean predicate(IssueInfo data) {
		// 询价 股票：搜索展示（股票代码、股票名称），可询价股票：搜索展示（发行代码、股票代码、股票简称），询价结果：搜索展示（合约代码、合约名称），成交记录查询：搜索展示（合约代码、合约名称），成交报告查询：搜索展示（合约代码、合约名称）
		String text = searchText.getText().trim().toUpperCase();
		// The text, code and name are all upper-cased, but issueId is compared as is, so an issue
		// id with lower-case letters never matches. An empty box matches every row, because
		// contains on an empty string is true. Example: ' ab1 ' becomes 'AB1' and matches code
		// '600ab1'.
		String code = data.getSecurityId().toUpperCase();
		String name = data.getSecurityName().toUpperCase();
		String issueId = data.getIssueId();

		if (!code.contains(text) && !issueId.contains(text) && !name.contains(text)) {
			return false;
		}
		return true;
	}

	@Override
	protected List<IssueInfo> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	/**
	 * 创建表格
	 */
	@Override
	protected void createTableView() {
		TableUtils.initValueFactory(tableView);

		// A double-click sends the selected row's issue id as 'issue_code' on NEEQ_INQUIRY_ORDER.
		// With nothing selected nothing is sent, and any error is logged and alerted.
		tableView.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2) {
				try {
					ObIssueInfoPurchaseNeeq info = tableView.getSelectionModel().getSelectedItem();
					if (info != null) {
						MEvent eCall = new MEvent();
						eCall.put("issue_code", info.getIssueId());
						es.sendEvent(MxTopic.NEEQ_INQUIRY_ORDER, eCall);
					}
				} catch (Exception e) {
					logger.error(e, e);
					alert.alert(Alert.AlertType.ERROR, "\u53cc\u51fb\u586b\u5355\u5931\u8d25" + e.getMessage());
				}
			}
		});

		outstandingShare.setCellFactory(column -> new NumberTableCell());
		// Each detail cell gets its own OperaCell holding the table, so its link can select its
		// own row.
		detail.setCellFactory(column -> {
			return new OperaCell(tableView);
		});

		tableView.setPlaceholder(new Label());
		// Sorting mxList's list before the page list is bound shows the latest start date first on
		// first display.
		defaultSort();
		tableView.setItems(mxList.getPageList());
	}

	public void queryDetail() {
		try {
			NeeqInquiryDetailDialog obj = of.create(NeeqInquiryDetailDialog.class);

			ObservableList<NeeqInquiryDetail> data = FxUtils.newList();

			// Orders are fetched for the selected row. The LinkedList is only a work buffer,
			// because the method returns a new filtered list.
			List<SingleOrder> list = queryEffectivOrderByIssueId(tableView.getSelectionModel().getSelectedItem(), new LinkedList<SingleOrder>());
			if (!list.isEmpty()) {
				boolean flag = true;
				
				// Sorting by newest order time first makes the dedup below keep the latest
				// qualifying order for each investor pair.
				Collections.sort(list, (o1, o2) -> o2.getOrdDateTime().compareTo(o1.getOrdDateTime()));

				Set<String> set = new HashSet<>();
				for (SingleOrder singleOrder : list) {
					NeeqInquiryDetail detail = new NeeqInquiryDetail();
					detail.update(singleOrder);

					// 唯一 投资者id+“,”+投资者股东id
					String key = singleOrder.getInvestorId() + "," + singleOrder.getInvestorSecId();
					// A key is stored once its detail is added. Example: orders for the same pair
					// at 10:05 and 10:01 show only the 10:05 one.
					if (set.contains(key)) {
						continue;
					}

					// These statuses match the filter in queryEffectivOrderByIssueId, so every
					// order reaching here is added unless its key was already seen. flag stays
					// true only when nothing was added.
					if (singleOrder.getOrdStatus() == OrdStatus.ORD_STATUS_NEW || singleOrder.getOrdStatus() == OrdStatus.ORD_STATUS_PARTIALLY_FILLED
							|| singleOrder.getOrdStatus() == OrdStatus.ORD_STATUS_FILLED || singleOrder.getOrdStatus() == OrdStatus.ORD_STATUS_DONE_FOR_DAY) {
						// 新单，部分成交(可撤)，全成交，已完成
						flag = false;
						detail.setInquiryStatus("\u5df2\u8be2\u4ef7");
						data.add(detail);
						
						set.add(key);
					}
				}

				// When no order was shown, one line is built from the selected row's issue and
				// security fields, with the other inquiry status string.
				if (flag) {
					NeeqInquiryDetail detail = new NeeqInquiryDetail();
					ObIssueInfoPurchaseNeeq item = tableView.getSelectionModel().getSelectedItem();
					detail.setIssueId(item.getIssueId());
					detail.setSecurityId(item.getSecurityId());
					detail.setSecurityName(item.getSecurityName());
					detail.setInquiryStatus("\u672a\u8be2\u4ef7");
					data.add(detail);
				}
			} else {
				NeeqInquiryDetail detail = new NeeqInquiryDetail();
				ObIssueInfoPurchaseNeeq item = tableView.getSelectionModel().getSelectedItem();
				detail.setIssueId(item.getIssueId());
				detail.setSecurityId(item.getSecurityId());
				detail.setSecurityName(item.getSecurityName());
				detail.setInquiryStatus("\u672a\u8be2\u4ef7");
				data.add(detail);
			}

			// The dialog only displays data: its cancel button is relabelled and then hidden.
			obj.setList(data);
			MxDialog dialog = df.create(obj, "\u8be6\u60c5");
			dialog.setBtnText(ButtonType.CANCEL, "\u5173\u95ed");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.launch();

		} catch (Exception | MException e) {
			// Failures, including request errors, are only logged; the user sees no dialog.
			logger.error(e, e);
		}

	}

	/**
	 * 全量查询当前的询价单
	 */
	private List<SingleOrder> queryEffectivOrderByIssueId(ObIssueInfoPurchaseNeeq item, List<SingleOrder> list)
			throws IOException, MException {

		// The request filters on the bid side, the issue id as the instrument, an end date of
		// today as yyyyMMdd, and the cash account ids of every NEEQ fund account.
		GetSingleOrdersReq req = new GetSingleOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGrp("CCS");
		req.setApplId("800");
		req.setSide(Side.SIDE_BID);
		Instrument instrument = new Instrument();
		instrument.setMarketIndicator("COMMON_ISSUE");
		instrument.setSecurityId(item.getIssueId());
		req.setInstrument(instrument);
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		String today = format.format(new Date());
		req.setEndDate(today);

		LinkedList<String> ids = new LinkedList<>();
		List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
		for (FundAccount fundAccount : fundAccountList) {
			ids.add(fundAccount.getNewCashAccntId());
		}
		req.setExtCashAccntId(ids);

		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);

		GetSingleOrdersResp resp = api.getOrders(req);

		// The caller's list is cleared and refilled with every fetched order, including the orders
		// the filter below drops.
		list.clear();

		Page pageResp = resp.getPage();
		// 第一页
		list.addAll(resp.getOrder());

		// Pages needed = ceil(totalRow / pageSize). The first page is already read, so the
		// pre-decrement loop fetches the rest. Example: 45 rows at 20 per page gives 3, so two
		// more requests follow, with startRow moved on by 20 each time. Zero rows gives 0 and no
		// loop.
		int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());

		// 减去第一页
		while (--queryTimes > 0) {
			// The same pageReq object is moved forward and reused for every request.
			pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());

			req.setPage(pageReq);
			GetSingleOrdersResp res = api.getOrders(req);

			list.addAll(res.getOrder());

		}

		for (SingleOrder order : list) {
			// setExtraFields runs on every order before the status filter.
			order.setExtraFields();
		}

		// 过滤结果
		list = list.stream().filter(o -> {

						// Only new, partially filled, filled and done-for-day orders are kept.
						return OrdStatus.ORD_STATUS_NEW == o.getOrdStatus() || OrdStatus.ORD_STATUS_FILLED == o.getOrdStatus() || OrdStatus.ORD_STATUS_PARTIALLY_FILLED == o.getOrdStatus()
								|| OrdStatus.ORD_STATUS_DONE_FOR_DAY == o.getOrdStatus();
				}).collect(Collectors.toList());

		return list;
	}

	public void defaultSort() {
		// Sorts mxList's list in place by start date, latest first.
		mxList.getList().sort((o1, o2) -> {
			return o2.getStartDate().compareTo(o1.getStartDate());
		});
	}

	/**
	 * Detail link cell. Each cell instance owns one label and one box, which are reused as the
	 * cell moves between rows.
	 */
	private class OperaCell extends TableCell<ObIssueInfoPurchaseNeeq, String> {

		final Label detaiLab = new Label("\u8be6\u60c5");
		final HBox paddedLabel = new HBox();

		OperaCell(TableView<ObIssueInfoPurchaseNeeq> table) {
			paddedLabel.setSpacing(20);
			detaiLab.setStyle("-fx-cursor:hand;");
			detaiLab.getStyleClass().add("text-blue");
			paddedLabel.getChildren().add(detaiLab);
			HBox.setMargin(detaiLab, new Insets(0, 0, 0, 15));

			detaiLab.setOnMousePressed(new EventHandler<MouseEvent>() {

				@Override
				public void handle(MouseEvent mouseEvent) {
					// The row is selected first because queryDetail reads the table selection, not
					// this cell's item.
					table.getSelectionModel().select(getTableRow().getIndex());
					queryDetail();
				}
			});

		}

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			// Empty rows drop the graphic, so filler rows show no link.
			if (!empty) {
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				setGraphic(paddedLabel);
			} else {
				setGraphic(null);
			}
		}
	}

}
