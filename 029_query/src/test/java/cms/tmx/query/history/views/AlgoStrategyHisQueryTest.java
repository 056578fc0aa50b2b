/*
 * Opens the algorithm strategy history screen in a started workbench. For each of its first two
 * tabs, it selects the tab and calls the private query method by reflection on the FX thread, then
 * waits until the fixture has recorded a new request. Alerts raised meanwhile are collected and
 * must stay empty, and the workbench is stopped in finally whatever the outcome.
 */
package cms.tmx.query.history.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.instructions.WorkbenchFixture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

/** 历史策略查询 in the started program (one workbench a JVM: a class of its own). */
class AlgoStrategyHisQueryTest {
	/**
	 * Its 查询 on each of its tabs, the spot one (现货查询) and the other kind, asks the algorithm
	 * strategies of the checked accounts (the tab it reads is there).
	 */
	@Test
	void theQueryRunsOnEachTab() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture(true);
		try {
			List<String> shown = new ArrayList<>();
			wb.noteAlerts(shown);
			AlgoStrategyHisQueryPart algo = wb.open("cms.tmx.query.part.AlgoStrategyHisQueryPart", "历史策略查询");
			TabPane tabs = fx(() -> (TabPane) algo.getContent().lookup("#tabPane"));
			assertEquals("现货查询", fx(() -> tabs.getTabs().get(0).getText()));
			Method query = AlgoStrategyHisQueryPart.class.getDeclaredMethod("query");
			query.setAccessible(true);
			for (int i = 0; i < 2; i++) {
				// An effectively final copy of i for the lambda below.
				int tab = i;
				// The request count before the press; only growth past it counts as this tab's
				// query.
				int asked = wb.asked.size();
				fx(() -> {
					tabs.getSelectionModel().select(tab);
					return query.invoke(algo); // its 查询 button
				});
				// waitFor only polls, so the assertion after it is what fails the test if the
				// count never grew.
				WorkbenchFixture.waitFor(() -> wb.asked.size() > asked);
				assertEquals(true, wb.asked.size() > asked);
			}
			assertEquals(List.of(), shown);
		} finally {
			wb.stop();
		}
	}
}
