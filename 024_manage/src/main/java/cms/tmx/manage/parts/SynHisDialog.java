/*
 * Schedules a history-data synchronisation batch job for one account over a chosen date range and
 * start time. initialize puts 16:30 in the time fields, installs the hour and minute input rules,
 * and fills the shared BatchJob with operator, market and market group from the account. On OK,
 * isOK checks the dates, turns them into compact strings and asks for confirmation through
 * MxAlert. If the user confirms, updateBatchJob passes the job, dates and time to
 * BatchjobServiceImpl.addBatchjob. setDate sets the default date range, and setDefTime copies a
 * start time from the start string; both are separate entry points.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.BatchJob;
import cms.tmx.manage.models.BatchjobServiceImpl;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

/**
 * 历史数据同步
 */
public class SynHisDialog extends  DialogObj {

	protected static final String FORMAT = "yyyy-MM-dd";
	Account account=new Account();
	/**
	 * 开始时间
	 */
	@FXML
	private TextField txtStartHour;
	/**
	 * 开始时间
	 */
	@FXML
	private TextField txtStartMinute;

	/**
	 * 开始日期
	 */
	@FXML
	protected DatePicker beginDateText;
	/**
	 * 结束日期
	 */
	@FXML
	protected DatePicker endDateText;
	@Inject
	protected MxAlert alert;
	@Inject
	private IBaseApi baseApi;
	
	@Inject
	private TradeServiceDefines.BatchJobService batchJobApi;
	@Inject
	private BatchjobServiceImpl batchjobServiceImpl;
	
	BatchJob batchJob =  new BatchJob();
	
	String beginDate = "";
	String endDate = "";
	String startTime = "";
	
	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] {ButtonType.CLOSE,ButtonType.OK};
	}
	
	@FXML
	public void initialize() {
		txtStartHour.setText("16");
		txtStartMinute.setText("30");
		initControls();
		initParam();
		checks();
	}
	
	protected boolean isOK(ButtonType bt) {
		if (beginDateText.getValue() == null || endDateText.getValue() == null) {
			this.alert.alert(Alert.AlertType.ERROR, "开始或者结束日期不能为空");
			return false;
		}
		String info = new StringBuilder().append("是否确定同步").append(account.getId()).append("账号")
				.append(beginDateText.getValue().toString()).append("-").append(endDateText.getValue().toString()).append("日期之间的历史数据").toString();
		
		// LocalDate.toString gives yyyy-MM-dd, so removing the hyphens yields the 8-digit yyyyMMdd
		// form passed to addBatchjob; startTime joins the two fields as hour:minute, e.g. 16 and
		// 30 become 16:30.
		beginDate = beginDateText.getValue().toString().replaceAll("-", "");
		endDate = endDateText.getValue().toString().replaceAll("-", "");
		startTime = new StringBuilder(String.valueOf(txtStartHour.getText())).append(":").append(txtStartMinute.getText()).toString();
		// Once both dates are set, the method returns true whether or not the confirmation is
		// accepted; the job is added only when it is.
		if ( this.alert.alert(Alert.AlertType.CONFIRMATION, info)) {
			updateBatchJob();
		}
		return true;
	}
	
	private void updateBatchJob() {
		try {
			// addBatchjob is called once with the chosen dates and time. Status 1 is already set in
			// initParam, so the call sends status 1.
			batchJob.setBatchStatus(1);
			batchjobServiceImpl.addBatchjob(batchJob, beginDate, endDate, startTime);
		} catch (MException e) {
			e.printStackTrace();
			this.alert.alert(Alert.AlertType.ERROR, "同步任务添加失败");
		}
	}
	
	private void initControls() {
		//格式化
		txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
		txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
		//点击全选
		txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			txtStartHour.selectAll();
		});
		txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			txtStartMinute.selectAll();
		});
		
		// Fires on every focus change; sliceCheck uses the current focus state to choose between
		// selecting all and padding.
		txtStartHour.focusedProperty().addListener(ob -> {
			sliceCheck(txtStartHour);
		});
		txtStartMinute.focusedProperty().addListener(ob -> {
			sliceCheck(txtStartMinute);
		});

	}
	
	public void setDefTime() {
		// When non-empty, start must hold at least two colons, e.g. 09:15:00 gives hour 09 and
		// minute 15; otherwise second is -1 and substring throws.
		if (start.isEmpty() || end.isEmpty()) {
			return;
		}
		int first = start.indexOf(":");
		int second = start.indexOf(":", first+1);
		txtStartHour.setText(start.substring(0, first));
		txtStartMinute.setText(start.substring(first+1, second));
		
		first = end.indexOf(":");
		second = end.indexOf(":", first+1);
	}

	private void checks() {

	}
    
	private void initParam() {
		batchJob.setOpUser(baseApi.getOpUser());
		// getSecExc() is dereferenced here, so the account in place when initialize runs must
		// return a non-null exchange, or initialisation stops with a NullPointerException.
		batchJob.setMarket(getAccount().getSecExc().toString());
		batchJob.setMarketGrp(MarketUtils.findMarketGrp(getAccount().getSecExc()));
		batchJob.setBatchStatus(1);		
	}

	public String start="";
	public String end="";
	/**
	 * 设置开始结束日期
	 */
	protected void setDate() {
		DatePickerUtils.setDateLimit(beginDateText,endDateText, true, true, true);
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);
		// Defaults the range to the seven days ending today.
		LocalDate ldBegin=LocalDate.now().minusDays(7);
		beginDateText.setValue(ldBegin);
		LocalDate ldEnd=LocalDate.now();
		endDateText.setValue(ldEnd);
	}
	
	protected void sliceCheck(TextField tf) {
		if (tf.isFocused()) {
			tf.selectAll();
		}else {
			String slice = tf.getText();
			// On focus loss, text that matches an optional single digit gets a leading 0, so 7
			// becomes 07 and an empty field becomes 0.
			if (StringUtils.patternCheck("[0-9]?", slice)) {
				tf.insertText(0, "0");
			}
		}
	}

	public void setAccount(Account account) {
		this.account = account;
	}
	
	public Account getAccount() {
		return account;
	}

	//获取数值
	protected int getInt(TextField txt) {
		// Empty text counts as 0; for the hour and minute fields the formatters keep the text to
		// at most two digits, so parseInt gets a small number.
		return txt.getText().isEmpty() ? 0 : Integer.parseInt(txt.getText());
	}
}
