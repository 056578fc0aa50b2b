/*
 * Lists the algorithm orders that belong to one instruction and opens a detail dialog for a chosen
 * order. After injection, init loads the parent part's FXML layout, whose initialize builds the
 * table and runs refresh. refresh fetches the orders for the instruction from tradeModel and
 * summarizes their deals. It keeps only the orders that predicate matches to this instruction and
 * sorts them by base id, newest first. The instruction field must be set before refresh can show
 * anything.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.instruction.Instruction;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令算法单
 *
 */
@Creatable
public class InstructionAlgoHisQueryPart extends AlgoQueryPart {

	public InstructionAlgoHisQueryPart() {
		super();
		// Points at AlgoQueryPart.fxml, so this part reuses its parent's layout.
		path = AlgoQueryPart.class.getSimpleName() + ".fxml";
	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}

	public Instruction instruction = null;

	@Override
	@FXML
	public void initialize() {
		createTable();
		refresh();
	}

	@Override
	@FXML
	public void refresh() {
		try {
			if (instruction == null) {
				return;
			}

			// For raw status 5, 6 or 8 nothing is queried, and the table keeps whatever rows it
			// already has.
			switch (instruction.getStatus().getRaw()) {
			case "5":
				return;
			case "6":
				return;
			case "8":
				return;
			}

			List<AlgoBaseOrder> list = tradeModel.queryBaseOrder(instruction);
			tradeModel.summarizingDealsInst(list);

			mxList.update(list, this::predicate);
			// Comparing s2 to s1 sorts in descending order, so base ids 3, 1, 2 end up as 3, 2, 1.
			mxList.getList().sort((s1, s2) -> s2.getBaseId().compareTo(s1.getBaseId()));
			tableBase.sort();
			tableBase.refresh();
		} catch (MException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void algoDetail(AlgoBaseOrder order) {
		tableBase.getSelectionModel().select(order);

		AlgoHisQueryDialog query = of.create(AlgoHisQueryDialog.class);
		query.setOrder(order);

		MxDialog dialog = df.create(query, "算法详情");
		dialog.launch();
	}

	@Override
	protected boolean predicate(AlgoBaseOrder order) {
		// Keeps an order only when its algo parameter reference equals the instruction id; with no
		// id, no order is kept.
		if (instruction.getId() == null) {
			return false;
		}
		if (order.getAlgoParam().getReference().equals(instruction.getId())) {
			return true;
		}
		return false;
	}
}
