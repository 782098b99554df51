package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Schedules;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The VMI settlement of transfer bills into virtual purchase-in and stock bills, audited, with a settle record of
 * each bill and the settled quantities written back to the bill's rows.
 */
class VmiSettleTest {

	private static final String SOURCE = "im_materialreqoutbill";

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		saved("pm_vmisettlemodel", "enable", "1", "status", "C", "vmisettlesrcbill",
				saved("bos_entityobject", "id", SOURCE, "number", SOURCE), "purinbill",
				saved("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill"), "topurinbillrule",
				saved("botp_convertrule", "id", "vmi_topurin"), "tovmisettlesrcbillrule",
				saved("botp_convertrule", "id", "vmi_toreqout"), "totransferbillrule",
				saved("botp_convertrule", "id", "vmi_totransfer"));
	}

	private static DynamicObject transferBill(String number, String price) {
		DynamicObject currency = saved("bd_currency", "number", "CNY-" + number);
		DynamicObject org = VmiFixture.org(number, currency, saved("bd_exratetable", "number", "R-" + number));
		DynamicObject bill = VmiFixture.transferBill("TB-" + number, org, org, SOURCE,
				saved("bd_supplier", "number", "S-" + number), VmiFixture.material("M-" + number), "6", "0", price);
		bill.set("createtime", kd.bos.servicehelper.TimeServiceHelper.now());
		return HostFixture.save(bill);
	}

	private static Map<String, Object> cycle(String invOrgNumber) {
		Map<String, Object> params = new HashMap<>();
		params.put("invorg_no", invOrgNumber);
		Schedules.run("pm_vmicyclesettle", params);
		return params;
	}

	private static List<DynamicObject> records(DynamicObject bill) {
		return List.of(BusinessDataServiceHelper.load("pm_vmisettlerecord", "id",
				new QFilter[] { new QFilter("billentry.srcbillid", "=", bill.getPkValue()) }));
	}

	@Test
	void theCycleTaskSettlesATransferBillIntoAuditedBillsAndARecord() {
		DynamicObject bill = transferBill("ORG-VMI-1", "10");
		cycle("ORG-VMI-1");

		List<DynamicObject> records = records(bill);
		assertEquals(1, records.size());
		DynamicObject record = records.get(0);
		assertEquals("A", record.getString("settleresult"), record.getString("settledetail_tag"));
		DynamicObject row = record.getDynamicObjectCollection("billentry").get(0);
		assertEquals("C", DataStore.find("im_purinbill", row.get("purinbillid")).getString("billstatus"));
		assertEquals("C", DataStore.find(SOURCE, row.get("invbillid")).getString("billstatus"));
		DynamicObject entry = DataStore.find("pm_transferbill", bill.getPkValue()).getDynamicObjectCollection("billentry")
				.get(0);
		assertEquals("C", entry.getString("excutedstatus"));
		assertEquals(0, n("6").compareTo(entry.getBigDecimal("excutedqty")));
		assertTrue(QueryServiceHelper.exists("bos_message", new QFilter[] { new QFilter("content", "like",
				"%" + record.getString("billno") + "%") }), "the user hears of the record");
	}

	@Test
	void aBillWithoutAPriceIsNotSettled() {
		DynamicObject bill = transferBill("ORG-VMI-2", "0");
		cycle("ORG-VMI-2");

		DynamicObject record = records(bill).get(0);
		assertEquals("C", record.getString("settleresult"), "a warning");
		assertEquals("价格信息为空，不能进行结算。", record.getString("settledetail_tag"));
	}
}
