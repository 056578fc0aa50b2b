/*
 * A table cell that shows a status text in a label tagged with the "priceTag" style class. The
 * value "未申购" gets the rise style and every other value gets the fall style. Empty or null cells
 * show no graphic.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.utils.SideCell;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 状态的表格单元
 *
 * @param <T>
 *            表格行的数据类型
 */
class StatusCell<T> extends TableCell<T, String> {

	/** 初始化log4j日志 */
	private static final Logger logger = LogManager.getLogger(SideCell.class);

	/**
	 * One label is reused for every value this cell shows; updateItem only changes its text and
	 * style.
	 */
	private Label label = new Label();

	public StatusCell() {
		label.getStyleClass().add("priceTag");
	}

	@Override
	public void updateItem(String value, boolean empty) {
		super.updateItem(value, empty);
		try {
			if (value == null || empty) {
				this.setGraphic(null);
				return;
			}
			label.setText(value);
			switch (value) {
			case "未申购":
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
			}
			setGraphic(label);
		} catch (Exception e) {
			logger.info(e.getMessage(), e);
		}
	}
}
