/*
 * Works like the regular instruction algorithm node, except that it lists its algorithms from
 * algoFunc.getRegularZYAlgo. Both getAlgos overloads route to getZYAlgos, and the one-argument
 * form passes null for isBuy.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.instructions.models.regular.InstructionCcsAlgoModel;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.List;
import java.util.ListIterator;

import javafx.fxml.FXML;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoNodeInstructionCcsZY extends AlgoNodeInstructionCcs {

	@Inject
	public InstructionCcsAlgoModel model;

	@Inject
	private UserPreOrderTips setTips;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
	}

	@Override
	public List<Algorithm> getAlgos(String type, Boolean isBuy) {
		return getZYAlgos(type, isBuy);
	}

	@Override
	public List<Algorithm> getAlgos(String type) {
		return getZYAlgos(type, null);
	}

	public List<Algorithm> getZYAlgos(String type, Boolean isBuy) {
		// The pruning matches the parent's getAlgos. A modifiable limit-price instruction keeps
		// types 12 and 13 under Apama or 19 and 20 under Mise. Otherwise the per-instructionType
		// check from temporatyCheck is applied.
		List<Algorithm> algos = algoFunc.getRegularZYAlgo(type, isBuy);
		ListIterator<Algorithm> algoList = algos.listIterator();
		while (algoList.hasNext()) {
			Algorithm algorithm = algoList.next();
			int algoType = algorithm.getType();
			if (instruction != null && instruction.isCanModify()) {
				// 可修改的限价类指令，只保留引擎下指定的算法
				OrderAdvice advice = instruction.getOrderAdvice();
				if (1 == advice.getPriceLimit() || 4 == advice.getPriceLimit()) {
					if ("Apama引擎".equals(type)) {
						if (algoType != 12 && algoType != 13) {
							algoList.remove();
						}
					} else if ("Mise引擎".equals(type)) {
						if (algoType != 19 && algoType != 20) {
							algoList.remove();
						}
					}
					continue;
				}
			}
			temporatyCheck(algoList, algoType);
		}
		return algos;
	}
}
