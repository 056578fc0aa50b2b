/*
 * Tests, against a workbench started once with seeded portfolio, account, basket, workflow and
 * instruction records, the portfolio basket execution panel, the mail basket instruction and
 * approve panels, and the basket account-selection dialogs. start builds the shared fixture. Each
 * test begins with its request list cleared, makes its models through ContextInjectionFactory with
 * the fixture's context, and checks what the program asked for through wb.asked. The two
 * mail-panel tests share mailModelOnPF2, which polls because the basket's items and the
 * portfolio's accounts arrive asynchronously. All tests share one fixture, so records a test
 * creates remain visible to the tests after it.
 */
package cms.tmx.instructions.models.portfolio;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PBasketService;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.NewInstructionReq;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktExecutionModel;
import cms.tmx.instructions.viewers.basket.InstructionBasketAccSetDialog;
import cms.tmx.instructions.viewers.portfolio.basket.InstructionPortfBsktAccSetDialog;
import cms.tmx.instructions.viewers.portfolio.basket.mail.InstructionPortfBsktMailApproveModel;
import cms.tmx.instructions.viewers.portfolio.basket.mail.InstructionPortfBsktMailInstructionModel;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.trade.models.basket.BasketMngModel;

import com.google.protobuf.Any;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The portfolio basket instruction's execution and the mail basket panels' jobs, in the started
 * program: the portfolio PF1 of the user's post holds the sub-account SF1 (Shanghai sub security
 * account SS1), where the basket instruction BI1 (300 of 600000 of the basket BK1) waits to be
 * executed; the external (mail) portfolio PF2 holds SF2 (SS3) and its workflow is a mail one
 * (descriptor 8); the signed-in user owns the first step of both portfolios' workflows. Also the
 * basket panels' 选择证券账号 dialogs, whose rows are reused as the tree scrolls.
 */
class InstructionPortfolioBasketJobsTest {
	/**
	 * Set once in start and shared by every test; stop is its only teardown.
	 */
	private static WorkbenchFixture wb;

	/**
	 * Runs once before all tests; any failure while seeding aborts the whole class.
	 */
	@BeforeAll
	static void start() throws Throwable {
		// The advice BI1 carries as its packed details: one selected buy leg of 300 of 600000 at
		// 10.5 on SS1, matching the seeded basket security.
		PInstruction.BasketOrderAdvice advice = (PInstruction.BasketOrderAdvice) record(
				PInstruction.BasketOrderAdvice.newBuilder(), "basket_id: 'BK1' basket_name: '篮子一' side: BASKET_SIDE_BUY"
						+ " fixed_price_limit: FIXED_PRICE_LIMIT_SPECIFIED strategy_type: BASKET_STRATEGY_TYPE_COUNT"
						+ " strategy_value: 1 total_expectation_qty: 300 basket_security_inst { security_id: '600000'"
						+ " symbol: '浦发银行' market: 'XSHG' side: 49 security_type: 'STOCK' order_price: 10.5"
						+ " order_qty: 300 ext_accnt_id: 'F0001' ext_sec_accnt_id: 'S0001' sub_accnt_id: 'SF1'"
						+ " sub_sec_accnt_id: 'SS1' selected: true sample_qty: 300 relative_weight: 1 fixed_price: 10.5 }");
		// The seeded records link POST0001 to PF1 and PF2, put SF1 and SF2 under the same external
		// account A0001, and give each portfolio one Shanghai security account, SS1 and SS3. BI1
		// is a type-5 instruction on PF1's workflow WP1 at entry 1.
		wb = new WorkbenchFixture(
				record(PPost.AssignPortfolioToPostReq.newBuilder(), "portfolio_id: 'PF1' post_id: 'POST0001'"),
				record(PPost.AssignPortfolioToPostReq.newBuilder(), "portfolio_id: 'PF2' post_id: 'POST0001'"),
				record(PPortfolio.PortfolioDetails.newBuilder(), "party_id: 'D0001' portfolio { portfolio_id: 'PF1'"
						+ " portfolio_name: '组合一' status: 1 }"),
				record(PPortfolio.PortfolioDetails.newBuilder(), "party_id: 'D0001' portfolio { portfolio_id: 'PF2'"
						+ " portfolio_name: '邮件组合' status: 1 is_external_portfolio: true }"),
				record(PPortfolio.PortAccntAssignDetails.newBuilder(), "accnt_type: 2 account_id: 'SF1'"
						+ " assign_status: 1 parent_id: 'A0001' portfolio_id: 'PF1'"),
				record(PPortfolio.PortAccntAssignDetails.newBuilder(), "accnt_type: 2 account_id: 'SF2'"
						+ " assign_status: 1 parent_id: 'A0001' portfolio_id: 'PF2'"),
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'D0001' ext_accnt { accnt_id: 'A0001'"
						+ " investor_id: 'I0001' broker_id: '99999' sec_exchange: 'XSHG' status: 1 }"),
				record(PAccount.SubFundAccnt.newBuilder(), "sub_accnt_id: 'SF1' portfolio_id: 'PF1'"
						+ " parent_ext_accnt_id: 'A0001' status: 1 ext_accnt_id: 'F0001' investor_id: 'I0001'"),
				record(PAccount.SubFundAccnt.newBuilder(), "sub_accnt_id: 'SF2' portfolio_id: 'PF2'"
						+ " parent_ext_accnt_id: 'A0001' status: 1 ext_accnt_id: 'F0001' investor_id: 'I0001'"),
				record(PAccount.SubSecAccnt.newBuilder(), "status: 1 sub_sec_accnt_id: 'SS1' sub_accnt_id: 'SF1'"
						+ " ext_sec_accnt_id: 'S0001' ext_accnt_id: 'F0001' portfolio_id: 'PF1' market: 'XSHG'"
						+ " market_grp: 'CCS'"),
				record(PAccount.SubSecAccnt.newBuilder(), "status: 1 sub_sec_accnt_id: 'SS3' sub_accnt_id: 'SF2'"
						+ " ext_sec_accnt_id: 'S0001' ext_accnt_id: 'F0001' portfolio_id: 'PF2' market: 'XSHG'"
						+ " market_grp: 'CCS'"),
				record(PBasketService.Basket.newBuilder(), "basket_name: '篮子一' basket_id: 'BK1' user_id: '10000000001'"),
				record(PBasketService.BasketSecurity.newBuilder(), "sequence: 1 security_id: '600000' symbol: '浦发银行'"
						+ " relative_weight: 1 market: 'XSHG' sample_qty: 300 price: 10.5 security_type: 'STOCK'"),
				workflow("PF1", "WP1", 1),
				workflow("PF2", "WP2", 8),
				PInstruction.Instruction.newBuilder().setInstructionId("BI1").setName("篮子一").setType(5)
						.setPortfolioId("PF1").setFlowAttrId("WP1").setEntryId(1).setDetails(Any.pack(advice)).build());
	}

	/** The portfolio's workflow of the given descriptor, whose distributing first step the user owns. */
	private static PWorkflow.WorkflowAttr workflow(String portfolio, String id, int desc) {
		// Builds a single-step workflow whose step id is "S" plus the workflow id, for example
		// SWP1. The step's owner is the same user id as the basket's user_id, so that user's step
		// can act on instructions under either portfolio.
		return PWorkflow.WorkflowAttr.newBuilder().setPortfolioId(portfolio).setWorkflowAttrId(id).setWorkflowDescId(desc)
				.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(1).setStepAttrId("S" + id).setWorkflowAttrId(id)
						.setDistributeFlag(true).setInstructionType(1).setOwnerTypeValue(3).addOwner("10000000001"))
				.build();
	}

	/**
	 * Stops the fixture after the last test.
	 */
	@AfterAll
	static void stop() {
		wb.stop();
	}

	@BeforeEach
	void clear() {
		// Tests read entry 0 of the asked lists, so clearing here keeps entries from an earlier
		// test from being read in place of the current test's own.
		wb.asked.clear();
	}

	/** The one basket instruction of the portfolio that the instruction query lists. */
	private static Instruction query(String portfolio) throws Throwable {
		// Runs the real instruction query through the injected manager, so it lists what the
		// seeded and earlier-submitted records produce.
		List<Instruction> list = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query();
		// Keeps only basket instructions (type raw "5") on the given portfolio. For PF1 that
		// leaves the seeded BI1. More or fewer than one fails the assertion below instead of
		// choosing one.
		list.removeIf(i -> !"5".equals(i.getType().getRaw()) || !portfolio.equals(i.getPortfolioId()));
		assertEquals(1, list.size());
		return list.get(0);
	}

	@Test
	void aBasketInstructionIsExecutedWithWhatItsResourceLeaves() throws Throwable {
		Instruction ins = query("PF1");
		// as the instruction query does before it hands the instruction on to the execution panel
		ContextInjectionFactory.make(InstructionModel.class, wb.ctx).queryBasketItems(ins);
		InstructionPortfBsktExecutionModel execute = fx(() -> {
			InstructionPortfBsktExecutionModel m = ContextInjectionFactory.make(InstructionPortfBsktExecutionModel.class, wb.ctx);
			// Panel type "4" is the mode used for execution here. The items are filled with the
			// second argument false, unlike the approve panel.
			m.setInstructionPanelType("4");
			m.fillBasketTradeItems(ins, false);
			return m;
		});
		fx(() -> null);
		// the instruction's execution legs give what may still be ordered: all of its 300
		assertEquals(300, execute.getItems().get(0).getAvailableQty());
		// Executing must send a workflow execute action and count exactly one successful entrust.
		execute.execute(ins);
		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		assertEquals(1, execute.entrust().getSuccessedTimes().get());

		// The order list is matched back to the instruction by its reference BI1 and by the
		// instruction's resource id.
		PMessage.NewOrderList sent = wb.asked(PMessage.NewOrderList.class).get(0);
		assertEquals("BI1", sent.getReference());
		// An unset protobuf string reads as empty, so without this check the equality below could
		// pass with neither id set.
		assertFalse(ins.getResource().getId().isEmpty());
		assertEquals(ins.getResource().getId(), sent.getResourceId());
		// The one order leg takes its security, sub security account and quantity from the advice
		// leg seeded in start.
		assertEquals("600000", sent.getOrders().getOrdLeg(0).getInstrument().getSecurityId());
		assertEquals("SS1", sent.getOrders().getOrdLeg(0).getSubSecAccntId());
		assertEquals(300, sent.getOrders().getOrdLeg(0).getOrderQty());
	}

	/**
	 * The mail basket instruction panel with the first basket, set to the given mode and then to
	 * portfolio PF2, once its accounts have loaded.
	 */
	private static InstructionPortfBsktMailInstructionModel mailModelOnPF2(
			java.util.function.Consumer<InstructionPortfBsktMailInstructionModel> mode) throws Throwable {
		// Queries the baskets and uses the first of them, whose securities the seeded
		// BasketSecurity record supplies.
		BasketMngModel baskets = ContextInjectionFactory.make(BasketMngModel.class, wb.ctx);
		baskets.query();
		InstructionPortfBsktMailInstructionModel model = fx(() -> {
			InstructionPortfBsktMailInstructionModel m = ContextInjectionFactory.make(InstructionPortfBsktMailInstructionModel.class, wb.ctx);
			// Panel type "1" is the instruction-entry mode, before the basket is set.
			m.setInstructionPanelType("1");
			m.getBi().setBasket(baskets.getList().get(0));
			return m;
		});
		// the basket's securities are looked up off the JavaFX thread, then shown on it
		for (int i = 0; i < 300 && fx(() -> model.getBi().getItemShowList() == null
				|| model.getBi().getItemShowList().isEmpty()); i++) {
			Thread.sleep(100);
		}
		// PF2 is looked up among the external portfolios because it is seeded with
		// is_external_portfolio; get throws if it is absent.
		Portfolio pf = ContextInjectionFactory.make(PortfolioAccountModel.class, wb.ctx).getExternalPortfolios().stream()
				.filter(p -> "PF2".equals(p.getId())).findFirst().get();
		// Changes to this list reach the model's onPortfolioChange just as a portfolio choice in
		// the panel would.
		ObservableList<Portfolio> chosen = FXCollections.observableArrayList();
		fx(() -> {
			chosen.addListener((ListChangeListener<Portfolio>) model::onPortfolioChange);
			// The mode is applied after the listener is attached and before PF2 is chosen, so the
			// portfolio change already sees buy, sell or money settings.
			mode.accept(model);
			return null;
		});
		// the portfolio's accounts load off the JavaFX thread: it is chosen again until it brings them
		for (int i = 0; i < 300 && fx(() -> {
			chosen.setAll(pf);
			return model.getAccList().isEmpty();
		}); i++) {
			fx(() -> {
				chosen.clear();
				return null;
			});
			Thread.sleep(100);
		}
		// The model may return without accounts after 300 rounds; the caller's waits and
		// assertions then fail.
		return model;
	}

	@Test
	void aMailBasketInstructionIsInstructedOnTheMailPortfolioAndApproved() throws Throwable {
		// Buy mode, with PF2 chosen by the helper.
		InstructionPortfBsktMailInstructionModel model = mailModelOnPF2(m -> m.setBuy(true));
		// the basket's count is spread over the account's items on a scheduler
		for (int i = 0; i < 300 && fx(() -> model.getItems().isEmpty() || model.getItems().get(0).getCount(true) == 0); i++) {
			Thread.sleep(100);
		}
		// Submitting creates one new instruction. It must name PF2's workflow WP2 and order on
		// SS3, PF2's security account, not SS1 from BI1.
		BasketSubmitResult sent = model.submitInstruction();
		assertEquals(1, sent.getSuccessedTimes().get());
		PInstruction.Instruction asked = wb.asked(NewInstructionReq.class).get(0).getInstruction();
		assertEquals("WP2", asked.getFlowAttrId());
		assertEquals("SS3", asked.getDetails().unpack(PInstruction.BasketOrderAdvice.class).getBasketSecurityInst(0)
				.getSubSecAccntId());

		// the instruction on the mail workflow is a mail one, which the mail approve panel approves
		Instruction ins = query("PF2");
		// It is a mail instruction because PF2's workflow WP2 was seeded with descriptor 8.
		assertTrue(ins.isMail());
		ContextInjectionFactory.make(InstructionModel.class, wb.ctx).queryBasketItems(ins);
		InstructionPortfBsktMailApproveModel approve = fx(() -> {
			InstructionPortfBsktMailApproveModel m = ContextInjectionFactory.make(InstructionPortfBsktMailApproveModel.class, wb.ctx);
			// Panel type "3" with the second argument true is the approve mode.
			m.setInstructionPanelType("3");
			m.fillBasketTradeItems(ins, true);
			return m;
		});
		// The approve item's target must be 300, the seeded basket's sample quantity.
		assertEquals(300, approve.getItems().get(0).getTargetCount());
		// Cleared again so that entry 0 below can only be a workflow action sent by the approval.
		wb.asked.clear();
		assertEquals(1, approve.submitApprove(ins).getSuccessedTimes().get());
		assertEquals(MxDict.WORKFLOW_APPROVE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
	}

	@Test
	void aMailBasketBuyInBuyAndSellModeTakesItsCountFromTheMoney() throws Throwable {
		// Buy-and-sell mode with the fixed-money strategy "2" and 100000 to spend, set before PF2
		// is chosen.
		InstructionPortfBsktMailInstructionModel model = mailModelOnPF2(m -> {
			m.setBuy(false);
			m.setBuySell(true); // 买卖: the basket's 600000 is a buy
			m.setStg(MxNodeFactory.createNew("basket_strategy_type", "2")); // 固定金额
			m.setMoney(100000);
		});
		// Waits at most 100 rounds, about 10 seconds, for a non-zero count on the first item.
		for (int i = 0; i < 100 && fx(() -> model.getItems().isEmpty() || model.getItems().get(0).getCount(true) == 0); i++) {
			Thread.sleep(100);
		}
		// The item's side comes from the basket as "49", the same side code the seeded advice leg
		// uses.
		assertEquals("49", fx(() -> model.getItems().get(0).getBsTrade().getRaw()));
		// Only a positive count is required, so this test fixes no exact money-to-quantity
		// rounding.
		assertTrue(fx(() -> model.getItems().get(0).getCount(true)) > 0);
	}

	@Test
	void theBasketAccountDialogsCellReusedForAFundAccountIsEnabledAndLetsGoOfItsSecurityAccount() throws Throwable {
		// The dialog is made through the injection factory so that it reads the fixture's seeded
		// accounts.
		InstructionBasketAccSetDialog obj = fx(() -> ContextInjectionFactory.make(InstructionBasketAccSetDialog.class, wb.ctx));
		// 篮子主动下单's tree, the first fund account with security accounts ticked with them
		assertEquals(List.of(true, false, true), wb.reuseAChosenSecurityAccountRow(obj, () -> {
			// Builds the tree in instruct type "0" and picks the first top-level fund account that
			// has child items. get(0) throws if no such account exists.
			obj.create("0");
			TreeItem<CcsAccountDistribution> root = obj.getAccSetModel().getRoot();
			WorkbenchFixture.choose(root, root.getChildren().filtered(a -> !a.getChildren().isEmpty()).get(0).getValue()
					.getAcc().getExtAccntId());
			return null;
		}));
	}

	@Test
	@SuppressWarnings("unchecked")
	void theBasketAccountDialogTicksAFundAccountWithoutShanghaiOrShenzhenAccountsAndCanUntickIt() throws Throwable {
		// Made through the injection factory, then shown inside a real dialog below so its row
		// cells exist.
		InstructionBasketAccSetDialog obj = fx(() -> ContextInjectionFactory.make(InstructionBasketAccSetDialog.class, wb.ctx));
		List<Throwable> thrown = new CopyOnWriteArrayList<>(); // what the box's listeners throw on the JavaFX thread
		// The previous handler is saved and restored in finally, so the replacement only affects
		// this test.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Only exceptions thrown on the JavaFX thread are recorded; any from other threads are
		// dropped while this handler is set.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (Platform.isFxApplicationThread()) {
				thrown.add(e);
			}
		});
		try {
			// 篮子主动下单's tree, whose stock transfer account I0026 has no account to list under it, ticked by its box
			assertEquals(List.of(true, false), fx(() -> {
				// The dialog is created before the tree is built, and shown and laid out
				// afterward, so that the lookups below find rendered rows.
				MxDialog dlg = ContextInjectionFactory.make(MObjFactory.class, wb.ctx).create(DialogFactory.class).create(obj, "选择证券账号");
				obj.create("0");
				dlg.show();
				dlg.getDialogPane().layout();
				TreeTableView<CcsAccountDistribution> tree = (TreeTableView<CcsAccountDistribution>) dlg.getDialogPane()
						.lookup(".tree-table-view");
				// Picks the first rendered row for a leaf directly under the root, a fund account
				// with nothing listed beneath it; get throws if none is rendered.
				TreeTableRow<CcsAccountDistribution> row = tree.lookupAll(".tree-table-row-cell").stream()
						.map(n -> (TreeTableRow<CcsAccountDistribution>) n).filter(r -> r.getTreeItem() != null
								&& r.getTreeItem().getParent() == tree.getRoot() && r.getTreeItem().isLeaf())
						.findFirst().get();
				// Fires the check box in the row's first cell, the same path a click takes, so the
				// box's listeners run.
				TreeTableCell<?, ?> cell = (TreeTableCell<?, ?>) row.lookup(".tree-table-cell");
				((CheckBox) cell.getGraphic()).fire();
				// Recorded right after the tick, before the model is reset.
				List<Boolean> seen = List.of(row.getItem().isSelected(), cell.isDisable()); // ticked, and free to untick
				// Unticks through the item and cancels, so the dialog closes without applying the
				// selection.
				row.getItem().setSelected(false);
				dlg.setResult(ButtonType.CANCEL);
				dlg.close();
				return seen;
			}));
		} finally {
			// Restored even when an assertion in the try block fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// An exception thrown by a listener on the JavaFX thread would otherwise go unreported, so
		// the recorded list must be empty.
		assertEquals(List.of(), thrown);
	}

	@Test
	void thePortfolioBasketAccountDialogsCellReusedForAPortfolioIsEnabledAndLetsGoOfItsSecurityAccount() throws Throwable {
		// PF1 comes from the post's ordinary portfolios, not the external ones; get throws if it
		// is absent.
		Portfolio pf = ContextInjectionFactory.make(PortfolioAccountModel.class, wb.ctx).getPortfolios().stream()
				.filter(p -> "PF1".equals(p.getId())).findFirst().get();
		InstructionPortfBsktAccSetDialog obj = fx(() -> ContextInjectionFactory.make(InstructionPortfBsktAccSetDialog.class, wb.ctx));
		// 组合篮子主动下单's tree with PF1 checked: its account and Shanghai security account SS1 picked
		assertEquals(List.of(true, false, true), wb.reuseAChosenSecurityAccountRow(obj, () -> {
			// The portfolio list and instruct type are set before create, which builds the tree
			// from them.
			obj.setPortfolioList(List.of(pf));
			obj.setInstructType("0");
			obj.create();
			return null;
		}));
	}
}
