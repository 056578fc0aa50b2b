/*
 * Live counterpart of the instruction algo list: it shows the algorithm orders linked to one
 * instruction, using the parent AlgoQueryPart layout. initialize runs checkRight before it builds
 * the table and refreshes. refresh skips the query when no instruction is set or the raw status is
 * 5, 6 or 8. Otherwise it filters the orders to those that reference the instruction id and sorts
 * them by base id, highest first. Query errors are logged and the current rows stay as they are.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.instruction.Instruction;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 实时指令算法单
 *
 */
@Creatable
public class InstructionAlgoQueryPart extends AlgoQueryPart {
	private static final Logger logger = LogManager.getLogger(InstructionAlgoQueryPart.class);
	public Instruction instruction = null;

	public InstructionAlgoQueryPart() {
		super();
		path = AlgoQueryPart.class.getSimpleName() + ".fxml";
	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}

	
	@Override
	@FXML
	public void initialize() {
		checkRight();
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

			// For these three raw statuses, refresh returns before querying and keeps the existing
			// rows.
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
			// Sorts the backing list in descending base-id order before the table re-applies its
			// own sort and redraws.
			mxList.getList().sort((s1, s2) -> s2.getBaseId().compareTo(s1.getBaseId()));
			tableBase.sort();
			tableBase.refresh();
		} catch (MException e) {
			logger.error("query algo faild", e);
		}
	}

	@Override
	protected boolean predicate(AlgoBaseOrder order) {
		// This runs as the filter inside mxList.update, so a null instruction id leaves the list
		// empty.
		if (instruction.getId() == null) {
			return false;
		}
		if (order.getAlgoParam().getReference().equals(instruction.getId())) {
			return true;
		}
		return false;
	}
}
