/*
 * Opens a margin instruction's detail dialog with InstructionNeeqDialog's behaviour and layout.
 */
package cms.tmx.margin.view.xt;

import cms.tmx.query.current.views.InstructionNeeqDialog;

/**
 * Detail dialog of a margin instruction: its orders, deals and log, shown as the instruction
 * detail dialog that the query part it extends opens, in that dialog's view.
 */
public class InstructionMarginDialog extends InstructionNeeqDialog {

	@Override
	public String getPath() {
		// Returns the parent dialog's FXML resource, so both dialogs share one layout.
		return "/cms/tmx/query/current/views/InstructionNeeqDialog.fxml";
	}
}
