/*
 * Shows a paged, date-bounded query of logged user operations in a table and exports the query
 * result to Excel. initialize sets up the date pickers and paging controls, binds the user ID
 * field and the paging controls to the shared LoggerMsgPage model, builds the columns and runs a
 * first query. After that, any change reported by the model's changed property re-runs queryAll,
 * which writes the date range into the model and asks the user service to fill it. query also
 * clears the model first. Export runs on the injected executor and re-enables its menu item on the
 * FX thread.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.LoggerMessage;
import cms.tmx.entity.LoggerMsgPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.UserMngServiceImpl;

import java.io.File;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggerMessagePart extends MxPart {
	private static final Logger logger = LogManager.getLogger(LoggerMessagePart.class);

	private static final String FORMAT = "yyyy-MM-dd";
	@FXML	private DatePicker beginDateText;	// 查询日期起
	@FXML	private DatePicker endDateText;		// 查询日期止
	@FXML	private ComboBox<MxNode> pageSize;		// 每页行数
	@FXML	private Pagination pagination;		// 分页控件
	@FXML	private Label totalCount;			// 总行数
	@FXML	private TextField jumpPage;			// 跳转页
	@FXML	private TextField userIdSearch;		// 用户ID
	@FXML	private Button btnSearch;
    @FXML	private TableView<LoggerMessage> tableLogger;
	@FXML	private TableColumn<LoggerMessage, String> index;		// 序号
	@FXML	private TableColumn<LoggerMessage, String> userId;		// 用户ID
	@FXML	private TableColumn<LoggerMessage, String> userName; 	// 用户姓名
	@FXML	private TableColumn<LoggerMessage, String> date;	 	// 登陆时间
	@FXML	private TableColumn<LoggerMessage, String> interfaceNum;// 接口编号
	@FXML	private TableColumn<LoggerMessage, String> reason;		// 操作内容
	@FXML	private TableColumn<LoggerMessage, String> ip;
	@FXML	private TableColumn<LoggerMessage, String> mac;
	@FXML	private TableColumn<LoggerMessage, String> sn;			// 主板序列号

	@Inject
	private UserMngServiceImpl userService;	/** 用户信息相关的服务类  */
	@Inject
	private MxAlert alert;
	// 参数列表--包含界面相关的绑定参数
	private LoggerMsgPage<LoggerMessage> page = new LoggerMsgPage<>();
	@Inject
	private ExecutorService exe;
	@FXML	private MenuItem excel;	// 导出EXCEL
	
	/**
	 * Maps each data column's fx:id to a field name and is passed to ExcelUtils.writeExcel with
	 * the table. It is filled in creatTableLogger, so the FXML ids must be set for the keys to be
	 * meaningful.
	 */
	private Map<String, String> reactMap = new HashMap<>();

	@FXML
	public void initialize() {
		// The listener is added only after initValue, so model updates made while binding the
		// paging controls cannot start a query before the columns exist.
		initValue();
		// 页面查询条件改变时,自动刷新查询
		page.changedProperty().addListener((InvalidationListener)ob->queryAll());
		creatTableLogger();
		// query() clears the model and loads the default range of the last seven days.
		query();
	}
	
	/**
	 * 建立表<br>
	 */
	private void creatTableLogger() {
		// 空白占位,无数据时不显示提示文字
		tableLogger.setPlaceholder(new Label());

		// 序号列--自动增长列
		TableUtils.isAuto(index);
		// The auto-numbered column gets no cell value factory and no reactMap entry.
		index.setSortable(false);
		// 用户ID列
		userId.setCellValueFactory(cellData->cellData.getValue().userIdProperty());
		reactMap.put(userId.getId(), "UserId");
		// 用户姓名
		userName.setCellValueFactory(cellData->cellData.getValue().userNameProperty());
		reactMap.put(userName.getId(), "UserName");
		// 登陆时间
		date.setCellValueFactory(cellData->cellData.getValue().dateProperty());
		reactMap.put(date.getId(), "Date");
		// 接口编号
		interfaceNum.setCellValueFactory(cellData->cellData.getValue().actionProperty());
		reactMap.put(interfaceNum.getId(), "Action");
		// 操作信息
		reason.setCellValueFactory(cellData->cellData.getValue().reasonProperty());
		reactMap.put(reason.getId(), "Reason");
		// ip
		ip.setCellValueFactory(cellData->cellData.getValue().ipProperty());
		reactMap.put(ip.getId(), "Ip");
		// mac
		mac.setCellValueFactory(cellData->cellData.getValue().macProperty());
		reactMap.put(mac.getId(), "Mac");
		// sn
		sn.setCellValueFactory(cellData->cellData.getValue().snProperty());
		reactMap.put(sn.getId(), "Sn");
		// 数据绑定
		tableLogger.setItems(page.getDataList());
	}

	/**
	 * 初始化
	 */
	private void initValue() {
		DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);

		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);

		// The default range runs from seven days before today through today, with both ends
		// inclusive as whole days (see queryAll).
		LocalDate ldBegin = LocalDate.now().minusDays(7);
		beginDateText.setValue(ldBegin);
		LocalDate ldEnd = LocalDate.now();
		endDateText.setValue(ldEnd);

		// 用户ID参数绑定参数
		page.userIdProperty().bind(userIdSearch.textProperty());
		// 针对用户ID的输入校验
		userIdSearch.setTextFormatter(
				new MxFormatter("^U[0-9]*$", 11));
		// 用户ID输入框回车查询
		userIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// 确定查询--焦点移至查询按钮
			if (KeyCode.ENTER == event.getCode()) {
				query();
				btnSearch.requestFocus();
			}
		});
		// 分页控件初始化
		initPage(pagination, totalCount, jumpPage, pageSize, page);
	}
	
	/**
	 * 分页控件初始化
	 * @param pagination	分页控件
	 * @param total			总记录数
	 * @param txtJump		跳转页码
	 * @param cmbSize		每页大小下拉框
	 * @param pageModel		分页控件数据模型
	 */
    private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize, LoggerMsgPage<?> pageModel) {
    	// 把MxNode类型数据动态绑定到下拉框控件上
    	MxNode node = MxNodeFactory.create("page_size", "20");
    	// Sorts numerically by raw value, so "100" follows "20" instead of preceding it as a text
    	// comparison would. Integer.valueOf throws if a raw value is not a number.
    	node.getNodes().sort((o1, o2)->Integer.valueOf(o1.getRaw())-Integer.valueOf(o2.getRaw()));
    	cmbSize.setItems(node.getNodes());
    	// 设置下拉框的默认显示值
    	cmbSize.setValue(node.getNode("100"));
    	// 设置界面上可以显示的每页记录数
    	cmbSize.valueProperty().addListener((InvalidationListener) ob->setPageSize(cmbSize, pageModel));

    	// 针对页码输入的检查
    	txtJump.setTextFormatter(
				new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
    	// Enter selects the whole text, so the next page number typed replaces the old one.
    	txtJump.setOnAction(event->
    		// 检查内容查询-选中text
    		txtJump.selectAll()
    	);
    	// The field is 1-based while the model's current page is 0-based, so typing 3 and pressing
    	// Enter sets page index 2. The bidirectional binding below then moves the Pagination
    	// control.
    	txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
    		// 检查查询-重设page,页面会自动跳转到合适的位置
			if (KeyCode.ENTER == event.getCode() && !"".equals(txtJump.getText())) {
				// 输入完成之后,进行跳转---限定简化使用范围
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
			}
    	});
    	// Leaving the field applies the same jump as Enter, so a typed page takes effect without
    	// pressing Enter.
    	txtJump.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				if(!"".equals(txtJump.getText())) {
					// 输入完成之后,进行跳转---限定简化使用范围
					pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
				}
			}
		});

    	// 在分页控件中设置一个伪总页
    	pagination.setPageCount(1);

    	// 分页控件【双向】绑定设置当前页
    	pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
    	// 页码控件【双向】绑定总页数
    	pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());

    	// 总记录数显示【单向】:	数据查询之后记录数显示
    	MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());
    }

	// 响应下拉框的选择
	private void setPageSize(ComboBox<MxNode> cmbSize, LoggerMsgPage<?> pageModel) {
		// Fires on every combo value change. Setting the model's page size lets the model's change
		// listener re-run the query.
		int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
		// 页面设置：	分页控件参数的更新会引起页面数据的更新
		pageModel.setPageSize(pageSize);
	}
	
	/**
	 * 查询动作绑定<br>
	 * 每次查询动作，查询条件清空到默认<br>
	 */
	@FXML	// 查询
	protected void query() {
		// 清空分页控件上的参数
		page.clear();
		// 刷新数据信息
		queryAll();
	}
	
	/**
	 * 查询
	 */
	private void queryAll() {
		// LocalDate.toString gives yyyy-MM-dd, so dropping the dashes yields the form yyyyMMdd
		// 00:00:00 for the start. The end day runs to 23:59:59, which covers both chosen days
		// completely.
		page.setBeginDate(beginDateText.getValue().toString().replaceAll("-", "") + " 00:00:00");
		page.setEndDate(endDateText.getValue().toString().replaceAll("-", "") + " 23:59:59");
		// 调取后台服务数据刷新
		try {
			// The service fills the model, whose data list is the table's item list. A failure
			// only shows an alert, and the scroll and sort below still run.
			userService.query(page);
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

		// 滚动
		tableLogger.scrollTo(0);
		// Re-applies the table's current sort order to the freshly loaded rows.
		tableLogger.sort();
	}
	
	@FXML	// 刷新
	public void refresh() {
		// Same as the search button: the model is cleared, not just re-queried.
		query();
	}
	
	@FXML	// 拷贝
	public void copy() {
		// Copies the table content together with its column headers.
		TableUtils.copyContentWithHead(tableLogger);
	}

	// 导出
	@FXML
	private void exportExcel() {
		try {
			// A null file stops the export before the menu item is disabled, so the item stays
			// usable.
			File file = ExcelUtils.saveFile("操作日志查询");
			if (file == null) return;
			// The item stays disabled until the background task ends, which prevents a second
			// export from starting meanwhile.
			excel.setDisable(true);
			// 后台线程导出,防止阻塞界面
			exe.execute(() -> {
				try {
					// The rows come from the service using the model's current criteria, not from
					// the table's displayed items.
					ExcelUtils.writeExcel(tableLogger, userService.queryAllLogger(page), reactMap, file);
					// This runs on an executor thread, so changes to the control must be posted to
					// the FX thread.
					Platform.runLater(() -> excel.setDisable(false));
				} catch (Exception | MException ex) {
					logger.error("导出EXCEL异常",ex);
					Platform.runLater(() -> {
						excel.setDisable(false);
						alert.alert(Alert.AlertType.ERROR, ex.getMessage());
					});
				}
			});

		} catch (Exception e) {
			// This only catches failures before the task is handed off. It logs without the
			// exception or an alert.
			logger.error("导出EXCEL异常");
		}
	}
}
