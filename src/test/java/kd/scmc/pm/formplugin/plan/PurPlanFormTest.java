/*
 * Drives the purchase plan form in the test host. Each test opens a plan with a given number of
 * empty rows, selects some rows on the entry grid, and then clicks a toolbar item or invokes row
 * close. The batch setting test follows the dialog the plan shows, fills it, confirms it, and
 * reads the values back from the plan's model. The row close tests read the operation option the
 * plan passed on, or reload the saved bill.
 */
package kd.scmc.pm.formplugin.plan;

import static kd.scmc.pm.HostFixture.date;
import static kd.scmc.pm.HostFixture.open;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The purchase plan form: its batch setting dialog fills the selected rows, and its row close needs rows.
 */
class PurPlanFormTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Rows are added one by one, so indices 0 to rows - 1 exist before a test selects them;
	 * plan(3) gives rows 0, 1 and 2.
	 */
	private static FormView plan(int rows) {
		FormView view = open("pm_purplanbill");
		for (int i = 0; i < rows; i++) {
			view.getModel().createNewEntryRow("billentry");
		}
		return view;
	}

	@Test
	void theBatchSettingFillsTheSelectedRowsWithThePurchaserItsGroupAndTheDate() {
		DynamicObject group = saved("bd_operatorgroup", "number", "G-PLAN", "createorg", HostFixture.currentOrg(),
				"operatorgrouptype", "CGZ", "enable", "1");
		DynamicObject buyer = saved("bd_operator", "operatornumber", "OP-PLAN", "operatorgrpid", group.getPkValue(),
				"invalid", false);
		FormView view = plan(3);
		IDataModel model = view.getModel();
		((EntryGrid) view.getControl("billentry")).selectRows(0, 2);

		view.clickItem("tbmainentry", "batchsetting", null);
		FormView setting = view.openShownForm(0);
		// The lookup is taken before the purchaser is set. The first filter of the lookup must
		// list the saved group, so only purchasers of that group are offered.
		ListShowParameter buyers = setting.beforeF7Select("entryoperator", -1);
		setting.getModel().setValue("entryoperator", buyer.getPkValue());
		setting.getModel().setValue("purmethod", "order");
		setting.getModel().setValue("purdate", date("2026-09-01"));
		setting.click("btnok");

		assertTrue(((List<?>) buyers.getListFilterParameter().getQFilters().get(0).getValue())
				.contains(group.getPkValue()));
		assertTrue(setting.isClosed());
		// Only rows 0 and 2 were selected. Row 1 must stay empty, which the last assertion checks.
		for (int row : new int[] { 0, 2 }) {
			assertEquals(buyer.getPkValue(), ((DynamicObject) model.getValue("entryoperator", row)).getPkValue());
			assertEquals(group.getPkValue(), ((DynamicObject) model.getValue("entryoperatorgroup", row)).getPkValue());
			assertEquals("order", model.getValue("purmethod", row));
			assertEquals(date("2026-09-01"), model.getValue("purdate", row));
		}
		assertNull(model.getValue("entryoperator", 1));
	}

	@Test
	void settingAndClosingRowsNeedSelectedRowsAndAValue() {
		FormView view = plan(2);
		view.clickItem("tbmainentry", "batchsetting", null);
		// This option goes with row close while no row is selected, and it must come back without
		// a selectRows variable.
		OperateOption refused = OperateOption.create();
		view.invokeOperation("rowclose", refused);
		((EntryGrid) view.getControl("billentry")).selectRows(0, 1);
		OperateOption closing = OperateOption.create();
		view.invokeOperation("rowclose", closing);
		view.clickItem("tbmainentry", "batchsetting", null);
		FormView setting = view.openShownForm(0);

		setting.click("btnok");

		// The first notice comes from the batch setting click with no selection and the second
		// from the refused row close, in call order.
		assertEquals(List.of("请选择要执行的数据。", "请选择要处理的物料明细行。"), view.getNotifications());
		assertFalse(refused.containsVariable("selectRows"));
		// The selected row indices reach the operation as one comma-separated string.
		assertEquals("0,1", closing.getVariableValue("selectRows"));
		assertEquals(List.of("请选择要批量设置的值。"), setting.getNotifications());
		assertFalse(setting.isClosed());
	}

	@Test
	void closingChosenRowsStoresThemClosedAndTheOthersNot() {
		FormView view = plan(3);
		((EntryGrid) view.getControl("billentry")).selectRows(0, 2);

		view.invokeOperation("rowclose");

		DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
				"pm_purplanbill");
		// Only rows 0 and 2 were selected, so the reloaded bill keeps row 1 with an empty status
		// between two closed rows.
		assertEquals(List.of("B", "", "B"), stored.getDynamicObjectCollection("billentry").stream()
				.map(row -> row.getString("rowclosestatus")).toList());
	}
}
