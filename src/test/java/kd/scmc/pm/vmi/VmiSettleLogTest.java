/*
 * Builds a settle log by hand through VMISettleLogHelper, waits for it to reach the store and
 * reads its steps and total time back through the log's form. A focus settle rule is then saved
 * through the save operation and read back for its material master.
 */
package kd.scmc.pm.vmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.HostFixture;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;

/**
 * A settle log as the settlement saves it shows its steps as rows and the time they took in all; a focus settle rule
 * saved takes its material's master.
 */
class VmiSettleLogTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	@Test
	void theLogShowsItsStepsAndTheirTime() throws InterruptedException {
		// nanoTime makes the tag unique, so the poll below finds this run's log and no other.
		String param = "{\"log\":\"" + System.nanoTime() + "\"}";
		VMISettleLogInfo info = new VMISettleLogInfo(new Date(), "B", "A", param);
		// Steps start at 0, 1 and 4 seconds and push ends at 3; the total is 4 seconds, from
		// begin's start to end's start.
		VMISettleLogHelper.addStepBegin(info, "begin", new Date(1700000000000L));
		VMISettleLogHelper.addStepBegin(info, "push", new Date(1700000001000L));
		VMISettleLogHelper.addStepEnd(info, new Date(1700000003000L));
		VMISettleLogHelper.addStepBegin(info, "end", new Date(1700000004000L));
		VMISettleLogHelper.save(List.of(info));
		DynamicObject log = null;
		// The saved log is polled up to 100 times every 20 ms, about 2 seconds, before the test
		// gives up.
		for (int i = 0; i < 100 && log == null; i++) {
			Thread.sleep(20);
			log = DataStore.find("pm_vmisettlelog", saved -> param.equals(saved.getString("settleparam_tag"))).stream()
					.findFirst().orElse(null);
		}
		assertNotNull(log);

		FormView view = HostFixture.open("pm_vmisettlelog", log.getPkValue());
		// Three steps give three progress rows; row 1 is the second step, push.
		assertEquals(3, view.getModel().getEntryRowCount("progressentry"));
		assertEquals("push", view.getModel().getValue("stepname", 1));
		assertEquals(0, new java.math.BigDecimal("4").compareTo((java.math.BigDecimal) view.getModel()
				.getValue("allcosttime")), "from the first step's start to the last one's");
	}

	@Test
	void aFocusRuleTakesItsMaterialsMaster() {
		DynamicObject material = VmiFixture.material("M-FOCUS");
		DynamicObject rule = HostFixture.object("pm_vmifocussettlerule", "material", material);
		// Saved through the save operation rather than DataStore, so the operation's own logic
		// runs; the master id is then expected to equal the material's own id.
		HostFixture.operate("save", "pm_vmifocussettlerule", rule);

		assertEquals(material.getPkValue(), DataStore.find("pm_vmifocussettlerule", rule.getPkValue())
				.getDynamicObject("materialmasterid").getPkValue());
	}
}
