/*
 * Shows up to five earlier feedback entries, each as a question area, an answer area and a label.
 * initialize hides every slot, then hands query to the injected executor. query fetches page "1"
 * of size "5" from the user service and, on the JavaFX thread, reveals one slot per returned
 * entry, in order. Slots past the list length stay hidden, and a failed query is only logged, so
 * every slot stays hidden.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.core.MException;
import cms.tmx.entity.Opinions;
import cms.tmx.manage.IUserService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeedBackQueryBasic extends MxTabContent {

	@FXML
	private TextArea textAskOne, textAskTwo, textAskThird, textAskFour, textAskFive,
			textAnsOne, textAnsTwo, textAnsThird, textAnsFour, textAnsFive;
	
	@FXML
	private Label lbEchoY, lbEchoE, lbEchoS, lbEchoF, lbEchoW;
	
	@Inject
	private IUserService usi;
	@Inject
	private ExecutorService exe;
	
	@FXML
	private Label lbAlert;
	
	/**
	 * Passed unchanged to queryOpinion as strings; entries past the fifth are never shown because
	 * only indices 0 to 4 are read.
	 */
	private String page = "1", size = "5";
	private static final Logger logger = LogManager.getLogger(FeedBackQueryBasic.class);
	/**
	 * Replaced, not merged, by each query result on the JavaFX thread; nothing reads the initial
	 * empty list before that.
	 */
	List<Opinions> opList = new LinkedList<>();
	@FXML
	private void initialize() {
		initValues();
		// The query runs on the injected executor, so it does not block FXML initialization; the
		// UI updates in query() are handed to the JavaFX thread.
		exe.execute(()->query());
	}
	
	/**
	 * Slots are hidden only here; query only ever shows slots, so a later call with fewer entries
	 * leaves earlier slots visible.
	 */
	private void initValues() {
		textAskOne.setVisible(false);
		textAnsOne.setVisible(false);
		lbEchoY.setVisible(false);
		textAskTwo.setVisible(false);
		textAnsTwo.setVisible(false);
		lbEchoE.setVisible(false);
		textAskThird.setVisible(false);
		textAnsThird.setVisible(false);
		lbEchoS.setVisible(false);
		textAskFour.setVisible(false);
		textAnsFour.setVisible(false);
		lbEchoF.setVisible(false);
		textAskFive.setVisible(false);
		textAnsFive.setVisible(false);
		lbEchoW.setVisible(false);
	}
	
	public void query() {
		try {
			List<Opinions> ops = usi.queryOpinion(page, size);
			// opList and the slots are set on the JavaFX thread, whichever thread ran the query.
			Platform.runLater(() -> {
				opList = ops;
				if(opList.isEmpty() || opList.size() == 0) {
					return;
				}
				// Each block checks the size before reading its index, so three entries fill slots
				// one to three. The ask area gets the creation date, a newline and then the
				// content, and the answer area gets the response.
				if(opList.size() > 0) {
					textAskOne.setVisible(true);
					textAnsOne.setVisible(true);
					lbEchoY.setVisible(true);
					textAskOne.setText(opList.get(0).getCreateDate()+"\n"+opList.get(0).getContent());
					textAnsOne.setText(opList.get(0).getResponse());
				}
				if(opList.size() > 1) {
					textAskTwo.setVisible(true);
					textAnsTwo.setVisible(true);
					lbEchoE.setVisible(true);
					textAskTwo.setText(opList.get(1).getCreateDate()+"\n"+opList.get(1).getContent());
					textAnsTwo.setText(opList.get(1).getResponse());
				}
				if(opList.size() > 2) {
					textAskThird.setVisible(true);
					textAnsThird.setVisible(true);
					lbEchoS.setVisible(true);
					textAskThird.setText(opList.get(2).getCreateDate()+"\n"+opList.get(2).getContent());
					textAnsThird.setText(opList.get(2).getResponse());
				}
				if(opList.size() > 3) {
					textAskFour.setVisible(true);
					textAnsFour.setVisible(true);
					lbEchoF.setVisible(true);
					textAskFour.setText(opList.get(3).getCreateDate()+"\n"+opList.get(3).getContent());
					textAnsFour.setText(opList.get(3).getResponse());
				}
				if(opList.size() > 4) {
					textAskFive.setVisible(true);
					textAnsFive.setVisible(true);
					lbEchoW.setVisible(true);
					textAskFive.setText(opList.get(4).getCreateDate()+"\n"+opList.get(4).getContent());
					textAnsFive.setText(opList.get(4).getResponse());
				}
			});
		} catch (MException e) {
			logger.error(e, e);
		}
	}
}
