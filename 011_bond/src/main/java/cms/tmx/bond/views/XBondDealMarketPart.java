/*
 * Shows the model's trade details in a table, filtered by the text typed into the search box.
 * Changes to the model and changes to the search text each take a snapshot of the model's list,
 * under that list's lock, and then hand it to mlist on the FX thread with the same predicate.
 * Search changes go through the scheduler first, while model changes take the snapshot right away
 * on the thread that reports them. close removes both listeners.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondDealMarketModel;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.data.XBondDealMarketItem;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * @ClassName: XBondDealMarketPart
 * @Description: 成交明细
 */
public class XBondDealMarketPart extends MxPart {

	@FXML
	private TextField searchText;

	MxList<XBondDealMarketItem> mlist = new MxList<XBondDealMarketItem>();

	/** 成交列表 */
	@FXML
	private TableView<XBondDealMarketItem> tableDealMarket;

	/** 模型 */
	@Inject
	private XBondDealMarketModel model;

	/** 谓词 ： 筛选用 */
	private Predicate<XBondDealMarketItem> pd = t -> {
		String code = t.getCode();
		String txt = searchText.getText().toUpperCase();
		if (code.contains(txt)) {
			return true;
		}
		return false;
	};

	/** 调度 */
	@Inject
	private MScheduler scheduler;

	/** 查询监听 */
	private InvalidationListener lstnSearch = ob -> scheduler.schedule(event -> {
		List<XBondDealMarketItem> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		Platform.runLater(() -> {
			mlist.filter(newList, pd);
			tableDealMarket.refresh();
		});
	});

	/** 监听模块改变 */
	private InvalidationListener lstnModel = ob -> {
		List<XBondDealMarketItem> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		Platform.runLater(() -> {
			mlist.update(newList, pd);
			tableDealMarket.refresh();
		});
	};

	@FXML
	private void initialize() {
		// 创建表格
		createTableView();

		// 监听模块数据变化
		model.changedProperty().addListener(lstnModel);
		// 查询过滤
		searchText.textProperty().addListener(lstnSearch);
		// 订阅
		model.subscribe("*");

	}

	/**
	 * @Title: close
	 * @Description: 关闭
	 */
	@PreDestroy
	public void close() {
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	/**
	 * @Title: createTableView
	 * @Description: 创建成交列表表格
	 */
	protected void createTableView() {
		// 初始化列的值工厂
		TableUtils.initValueFactory(tableDealMarket);
		// 设置占位
		tableDealMarket.setPlaceholder(new Label());
		// 表格绑定列表
		tableDealMarket.setItems(mlist.getList());
	}

}
