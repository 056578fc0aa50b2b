/*
 * Shows the issues that can be subscribed to in a paged, searchable table, and offers one-key
 * subscription, a per-issue detail dialog, copy and Excel export. Row data comes from the purchase
 * model. Inquiry results come from the RFQ model, and existing orders come from the order model.
 * The agreement model gates which rows one-key subscription offers. Both dialogs are built from
 * the current table selection or the visible page items, so the table must be populated by
 * createTableView before they are used.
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
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.IssueInfoItem;
import cms.tmx.entity.trade.NeeqIssueDetail;
import cms.tmx.entity.trade.ObIssueInfoPurchaseNeeq;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.neeq.RfqResult;
import cms.tmx.http.neeq.RfqStatus;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.neeq.model.NeeqAccntAggreementQueryModel;
import cms.tmx.neeq.model.NeeqRfqResultModel;
import cms.tmx.neeq.model.distribution.business.NeeqApplicationOrderModel;
import cms.tmx.neeq.model.distribution.business.NeeqIssueInfoPurchaseModel;
import cms.tmx.rights.IUiRightService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert.AlertType;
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

public class NeeqCanApplicationStockPart extends MxPagePart<IssueInfo, ObIssueInfoPurchaseNeeq> {
	@Inject
	private NeeqIssueInfoPurchaseModel model;
	
	@Inject
	private NeeqRfqResultModel rfqModel;
	
	@Inject
	private NeeqApplicationOrderModel orderModel;
	
	@Inject
	protected NeeqAccntAggreementQueryModel agreementModel;
	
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
	private IUiRightService rightModel;

	@FXML
	private Button btnOneKey;
	
	/**
	 * Re-queries the model and repaints cells. Errors are logged, and the alert is posted through
	 * Platform.runLater so it always shows on the FX thread.
	 */
	@FXML
	protected void refresh() {
		try {
			model.query();
			tableView.refresh();
		} catch (Exception | MException e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}
	
	@Inject
	protected IFundAccountService fundApi;

	
	@Override
	protected void initialize() {
		// The superclass setup must run first. The right check then enables or disables the
		// one-key button by the listed permission key.
		super.initialize();
		//一键申购
		rightModel.registerCheck(btnOneKey, new String[]{"cms.tmx.neeq.part.application.stock.query_oneKey"});
	}
	
	@FXML
	private void oneKey() {
		//检测资金账号和股东账号
		MEvent event = new MEvent();
		event.put("type", "1");
		es.sendEvent(MxTopic.NEEQ_ONE_KEY_CHECK_ACCNT,event);
		List<CcsFundAccount> cast = List.class.cast(event.get("data"));
		List<SecAccount> secs = List.class.cast(event.get("para"));
		//没有资金账号、有多个资金账号或没有唯一的股东账号,给出提示信息
		if(cast == null || cast.size()>1 || cast.size()==0 || secs == null || secs.size() != 1) {
			alert.alert(AlertType.WARNING, "请选择一个资金账号，以及一个股东代码进行一键申购");
			return;
		}
		CcsFundAccount fundAcc = cast.get(0);
		SecAccount sec = secs.get(0);
		ObservableList<IssueInfoItem> list = FxUtils.newList();	
		ObservableList<ObIssueInfoPurchaseNeeq> items = tableView.getItems();
		// Only the rows on the current page are considered. Each row yields at most one item, and
		// the same item object is filled in whichever branch adds it.
		for(ObIssueInfoPurchaseNeeq obIssueInfoPurchaseNeeq : items) {
			IssueInfoItem item = new IssueInfoItem();
			item.update(obIssueInfoPurchaseNeeq);		
			//如果有询价失败记录，跳过不显示
			List<RfqResult> faildList = rfqModel.getFaildList(obIssueInfoPurchaseNeeq.getIssueId());
			boolean fail = false;
			// A failed inquiry counts only when both the investor id and the shareholder id match
			// the selected accounts. Failures of other investors do not skip the row.
			if(!faildList.isEmpty()) {
				for(RfqResult rfqResult : faildList) {
					if(rfqResult.getInvestorId().equals(fundAcc.getInvestId()) && rfqResult.getInvestorSecId().equals(sec.getInverstorSecId())) {
						fail = true;
						break;
					}
				}
			}
			if(fail) {
				continue;
			}
			//如果有询价成功记录，并且未申购，显示询价记录
			List<RfqResult> successList = rfqModel.getSuccessList(obIssueInfoPurchaseNeeq.getIssueId());
			if(!successList.isEmpty() || orderModel.hasEffectiveOrder(obIssueInfoPurchaseNeeq.getIssueId(), fundAcc.getInvestId(), sec.getInverstorSecId())) {
				boolean have = false;
				// The first still-created success record with no effective order wins, whichever
				// investor it belongs to. The item takes that record's investor and defaults the
				// quantity to its maximum. For example, with min 1000 and max 5000, the quantity
				// is 5000 and the range reads "1000--5000".
				for(RfqResult rfqResult : successList) {
					if(rfqResult.getStatus() != RfqStatus.kStatusCreated) {
						continue;
					}
					//判断询价成功记录是否有效，即没申购
					if(orderModel.hasEffectiveOrder(obIssueInfoPurchaseNeeq.getIssueId(), rfqResult.getInvestorId(), rfqResult.getInvestorSecId())) {
						continue;
					}
					//初始化投资人信息
					item.setInvestorId(rfqResult.getInvestorId());
					item.setInvestorsecId(rfqResult.getInvestorSecId());
					item.setAccntUpdate(false);
					item.setIqueryStatus("询价成功，请履行申购义务");
					//默认申购数量
					item.setQty(rfqResult.getMaxQty());
					item.setQtyRange(rfqResult.getMinQty()+"--"+rfqResult.getMaxQty());
					list.add(item);
					have = true;
					break;
				}
				//未询价的逻辑
				if(have) {
					continue;
				}
				//判断账号是否申购过？
				if(orderModel.hasEffectiveOrder(obIssueInfoPurchaseNeeq.getIssueId(), fundAcc.getInvestId(), sec.getInverstorSecId())) {
					continue;
				}
				
				//初始化投资人信息
				item.setInvestorId(fundAcc.getInvestId());
				item.setInvestorsecId(sec.getInverstorSecId());
				item.setIqueryStatus("未询价");				
				//校验协议权限
				boolean auth = checkAuth(fundAcc,sec);
				// Rows whose accounts lack the required agreement are dropped silently rather than
				// shown as disabled.
				if(!auth) {
					continue;
				}
				list.add(item);
			}else {
				//初始化投资人信息
				item.setInvestorId(fundAcc.getInvestId());
				item.setInvestorsecId(sec.getInverstorSecId());
				item.setIqueryStatus("未询价");				
				//校验协议权限
				boolean auth = checkAuth(fundAcc,sec);
				if(!auth) {
					continue;
				}				
				list.add(item);
			}
		}
		NeeqOneKeyDialog obj = of.create(NeeqOneKeyDialog.class);
		obj.setList(list);
		MxDialog iDialog = df.create(obj, "一键申购");
		iDialog.setBtnText(ButtonType.OK, "申购");
		// The result summary is shown only when the dialog closes with the subscribe (OK) button.
		// Cancelling shows nothing.
		ButtonType result = iDialog.launch();
		if(result==ButtonType.OK){
			Result applyResult = obj.getResult();
			alert.alert(AlertType.INFORMATION, applyResult.getDesc());
		}		
	}
	
	//校验协议权限
	private boolean checkAuth(CcsFundAccount fundAcc,SecAccount sec) {
		List<Integer> authList = Arrays.asList(1,4,5);
		boolean checkAuth = agreementModel.checkAuth(fundAcc, sec, authList);
		return checkAuth;
	}

	@FXML
	private void copy() {
		// Copies the table content with its header row.
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}
	@FXML
	public void exportExcel() {
		// The list is copied under its own lock so that the background write works on a stable
		// snapshot while the live list may change.
		final List<IssueInfo> listOrder = new ArrayList<>();
		synchronized(mxList.getList()) {
			listOrder.addAll(mxList.getList());
		}
		// The workbook is written off the FX thread. A failure is logged, and its alert is sent
		// back to the FX thread.
		exe.execute(()->{
			try {
				ExcelUtils.writeExcel(tableView,listOrder, "可申购股票查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常",e);
				Platform.runLater(()-> alert.alert(AlertType.ERROR, e.getMessage()) );
			}
		});
	}
	@Override
	protected boolean predicate(IssueInfo data) {
		String text = searchText.getText().trim().toUpperCase();
		String code = data.getSecurityId().toUpperCase();
		String name = data.getSecurityName().toUpperCase();
		String issueId =  data.getIssueId();
		if(code.contains(text) || issueId.contains(text) || name.contains(text)) {
			return true;
		}
		return false;
	}
	
	protected List<IssueInfo> getList() {
		return model.getList();
	}

	protected MxModel getModel() {
		return model;
	}

	@FXML
	private TableColumn<ObIssueInfoPurchaseNeeq, Number> outstandingShare;
	
	@FXML
	private TableColumn<ObIssueInfoPurchaseNeeq, String> detail;

	@FXML
	private TableColumn<ObIssueInfoPurchaseNeeq, String> tradeStatus;
	
	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		//双击填单
		tableView.addEventHandler(MouseEvent.MOUSE_CLICKED, (e)->{
			if (e.getClickCount() == 2) {
				try {
					ObIssueInfoPurchaseNeeq info = tableView.getSelectionModel().getSelectedItem();
					if (info != null) {
						MEvent eCall = new MEvent();
						eCall.put("issue_code", info.getIssueId());
						es.sendEvent(MxTopic.NEEQ_FAST_ORDER, eCall);
					}
				} catch (Exception ex) {
					logger.error(ex,ex);
					alert.alert(AlertType.ERROR, "双击填单失败"+ex.getMessage());
				}
			}
		});
		// The raw cast lets the untyped number cell serve the Number column.
		outstandingShare.setCellFactory(col ->(TableCell)new NumberTableCell());
		//详情按钮
		detail.setCellFactory(col -> new OperaCell(tableView));
		tableView.setPlaceholder(new Label());
		// Sorting happens before the page list is bound, so the first page shows the newest
		// issues.
		defaultSort();
		tableView.setItems(mxList.getPageList());
	}
	
	/**
	 * Reads the selected row. If nothing is selected, the resulting exception is caught at the
	 * bottom and only logged, and no dialog opens.
	 */
	public void queryDetail() {
		try {
			NeeqIssueDetailDialog obj = of.create(NeeqIssueDetailDialog.class);
			ObservableList<NeeqIssueDetail> data = FxUtils.newList();
			ObIssueInfoPurchaseNeeq selectedItem = tableView.getSelectionModel().getSelectedItem();
			List<RfqResult> list = rfqModel.getListById(selectedItem.getIssueId());
			if(!list.isEmpty()) {				
				for(RfqResult result : list) {
					try {
						NeeqIssueDetail detail = new NeeqIssueDetail();
						detail.update(result);
						detail.update(tableView.getSelectionModel().getSelectedItem());					
						// Created records show the allowed range and whether that investor already
						// has an effective order. Canceled records are marked as forbidden. Any
						// other status is still added, but without a status text.
						if(RfqStatus.kStatusCreated == result.getStatus()) {
							detail.setInquiryStatus("询价确认有效(请履行申购义务)");
							detail.setQtyRange(result.getMinQty()+"--"+result.getMaxQty());
							if(orderModel.hasEffectiveOrder(detail.getIssueId(), result.getInvestorId(), result.getInvestorSecId())) {
								detail.setStatus("已申购");
							}else {
								detail.setStatus("未申购");
							}
						}else if(RfqStatus.kStatusCanceled == result.getStatus()) {
							detail.setInquiryStatus("询价失败");
							detail.setStatus("禁止申购");
						}					
						data.add(detail);					
					}catch(Exception e) {
						logger.error(e,e);
					}
				}
				
				//已申购，未询价
				ObIssueInfoPurchaseNeeq item = tableView.getSelectionModel().getSelectedItem();
				// Successful orders are appended as "ordered, not inquired" even when an inquiry
				// record for the same investor was listed above.
				List<SingleOrder> successOrders = orderModel.getSuccessOrdersById(item.getIssueId());
				for(SingleOrder singleOrder : successOrders) {
					NeeqIssueDetail detail = new NeeqIssueDetail();
					detail.update(item);
					detail.setIssueId(item.getIssueId());
					detail.setSecurityId(item.getSecurityId());
					detail.setSecurityName(item.getSecurityName());
					detail.setInquiryStatus("未询价");		
					detail.setStatus("已申购");
					detail.setInvestorId(singleOrder.getInvestorId());
					detail.setInvestorsecId(singleOrder.getInvestorSecId());
					data.add(detail);
				}
			}else {
				//未询价， 根据标的ID，查询申购成功的申购订单
				ObIssueInfoPurchaseNeeq item = tableView.getSelectionModel().getSelectedItem();
				List<SingleOrder> successOrders = orderModel.getSuccessOrdersById(item.getIssueId());
				// With no inquiries, one line is shown per successful order. If there are none, a
				// single not-ordered line is shown.
				if(!successOrders.isEmpty()) {
					//已申购，未询价				
					for(SingleOrder singleOrder : successOrders) {
						NeeqIssueDetail detail = new NeeqIssueDetail();
						detail.update(item);
						detail.setIssueId(item.getIssueId());
						detail.setSecurityId(item.getSecurityId());
						detail.setSecurityName(item.getSecurityName());
						detail.setInquiryStatus("未询价");		
						detail.setStatus("已申购");
						detail.setInvestorId(singleOrder.getInvestorId());
						detail.setInvestorsecId(singleOrder.getInvestorSecId());
						data.add(detail);
					}
				}else {
					//未询价，未申购
					NeeqIssueDetail detail = new NeeqIssueDetail();
					detail.update(item);
					detail.setIssueId(item.getIssueId());
					detail.setSecurityId(item.getSecurityId());
					detail.setSecurityName(item.getSecurityName());
					detail.setInquiryStatus("未询价");		
					detail.setStatus("未申购");
					data.add(detail);
				}
			}
			// Duplicates are removed according to NeeqIssueDetail's equals, and the first
			// occurrence order is kept. The same observable list is refilled so the dialog gets
			// one instance.
			List<NeeqIssueDetail> collect = data.stream().distinct().collect(Collectors.toList());
			data.clear();
			data.addAll(collect);
			obj.setList(data);			
			MxDialog iDialog = df.create(obj, "详情");
			iDialog.setBtnText(ButtonType.CANCEL, "关闭");
			// The close button is relabelled and then hidden, so the dialog is closed by its
			// window controls.
			iDialog.getButton(ButtonType.CANCEL).setVisible(false);
			iDialog.launch();
		}catch(Exception e) {
			logger.error(e,e);
		}
	}
	
	/**
	 * Renders a clickable detail label in each non-empty row of the detail column.
	 */
	private class OperaCell extends TableCell<ObIssueInfoPurchaseNeeq, String> {
		final Label detaiLab = new Label("详情");
		final HBox paddedLabel = new HBox();
		OperaCell(final TableView<ObIssueInfoPurchaseNeeq> table) {
			paddedLabel.setSpacing(20);
			detaiLab.setStyle("-fx-cursor:hand;");
			detaiLab.getStyleClass().add("text-blue");
			paddedLabel.getChildren().add(detaiLab);
			HBox.setMargin(detaiLab, new Insets(0,0,0,15));
			detaiLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					// The row is selected before queryDetail runs because queryDetail reads the
					// table selection, not this cell's item.
					table.getSelectionModel().select( getTableRow().getIndex());
					queryDetail();
				}
			});
		}
		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused while scrolling, so empty rows must clear the graphic or a stale
			// label would remain.
			if (!empty) {
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				setGraphic(paddedLabel);
			} else {
				setGraphic(null);
			}
		}
	}
	
	/**
	 * Sorts the full list by start date, newest first. A null start date in o2 would throw from
	 * compareTo.
	 */
	public void defaultSort() {
		mxList.getList().sort((o1,o2)-> o2.getStartDate().compareTo(o1.getStartDate()));
	}
}
