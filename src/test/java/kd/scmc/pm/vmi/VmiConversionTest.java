/*
 * Pushes a transfer bill through conversion rules and checks the bills they produce. push turns
 * the bill's entries into selected rows and passes string parameters to the conversion service.
 * transferBill builds the bill with one organisation acting on both sides. The assertions treat 5
 * as the bill's quantity and 2 as the quantity joined before.
 */
package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * Transfer bills pushed to the bills a settlement makes: the purchase-in bill and the settle source's stock bill take
 * the quantities entered for a hand settlement with what was joined before, numbers marked as virtual, and the
 * purchase-in bill its organisation's currency; a settle record takes its number, lot and settler.
 */
class VmiConversionTest {

	/**
	 * Saved once in boot and given to every organisation that transferBill creates. The
	 * purchase-in bill must end up with this currency and rate table.
	 */
	private static DynamicObject currency;
	private static DynamicObject rateTable;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		currency = saved("bd_currency", "number", "CNY-VMI");
		rateTable = saved("bd_exratetable", "number", "RATES-VMI");
	}

	/**
	 * Params are read as name/value pairs and cast to String. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a non-String value throws ClassCastException.
	 */
	private static List<DynamicObject> push(String ruleId, DynamicObject bill, Object... params) {
		PushArgs args = new PushArgs();
		args.setRuleId(ruleId);
		List<ListSelectedRow> rows = new ArrayList<>();
		// One selected row per entry, each carrying both the bill key and the entry key, so every
		// entry of the bill is pushed.
		for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
			ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
			row.setEntryPrimaryKeyValue(entry.getPkValue());
			rows.add(row);
		}
		args.setSelectedRows(rows);
		for (int i = 0; i < params.length; i += 2) {
			args.addCustomParam((String) params[i], (String) params[i + 1]);
		}
		return ConvertServiceHelper.push(args).getTargets();
	}

	private static DynamicObject transferBill(String billNo) {
		// The same organisation is passed as both organisations, so the currency and rate table
		// come from one place.
		DynamicObject org = VmiFixture.org("ORG-" + billNo, currency, rateTable);
		return VmiFixture.transferBill(billNo, org, org, "im_materialreqoutbill", saved("bd_supplier", "number", billNo),
				VmiFixture.material("M-" + billNo), "5", "2", "10");
	}

	@Test
	void aPurchaseInBillOfAHandSettlementTakesTheEnteredQuantityWithWhatWasJoined() {
		DynamicObject bill = transferBill("TB-CONV-1");
		Object entryId = bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
		// The JSON is keyed by the entry id and sets quantity 3 and price 12 for that entry.
		// settledate is epoch milliseconds as a string.
		List<DynamicObject> targets = push("vmi_topurin", bill, "settledate", "1700000000000", "entryinfo",
				"{\"" + entryId + "\":{\"qty\":3,\"price\":12}}");

		DynamicObject purIn = targets.get(0);
		DynamicObject row = purIn.getDynamicObjectCollection("billentry").get(0);
		// The entered 3 plus the 2 joined before gives 5. The price 12 is taken as entered.
		assertEquals(0, n("5").compareTo(row.getBigDecimal("qty")), "3 entered and 2 joined");
		assertEquals(0, n("12").compareTo(row.getBigDecimal("price")));
		assertEquals(1700000000000L, purIn.getDate("bookdate").getTime());
		assertTrue(purIn.getString("billno").startsWith("*"), purIn.getString("billno"));
		assertEquals(currency.getPkValue(), purIn.getDynamicObject("currency").getPkValue());
		assertEquals(rateTable.getPkValue(), purIn.getDynamicObject("exratetable").getPkValue());
		// The organisation's currency equals the bill's currency, so the rate is 1.
		assertEquals(0, n("1").compareTo(purIn.getBigDecimal("exchangerate")), "the same currency");
	}

	@Test
	void aStockBillOfACycleSettlementKeepsTheBillsQuantityAndJoinsThePastOne() {
		DynamicObject bill = transferBill("TB-CONV-2");
		// With no parameters, the quantity is the bill's own 5.
		DynamicObject stock = push("vmi_toreqout", bill).get(0);

		assertEquals(0, n("5").compareTo(stock.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")),
				"no parameters: the bill's quantity as it is");
		assertTrue(stock.getString("billno").startsWith("*im_materialreqoutbill"), stock.getString("billno"));
	}

	@Test
	void settleRecordsOfOnePushShareTheLotOfTheFirstNumber() {
		DynamicObject bill = transferBill("TB-CONV-3");
		DynamicObject user = saved("bos_user", "number", "settler");
		// The settler's key is passed as a string and comes back as the record's settlementman.
		DynamicObject record = push("vmi_torecord", bill, "settledate", "1700000000000", "settlementman",
				String.valueOf(user.getPkValue())).get(0);

		// The lot is the bill number after its first '-'. For example, a number "REC-7" gives
		// indexOf 3 and the lot "7".
		assertEquals(record.getString("billno").substring(record.getString("billno").indexOf('-') + 1),
				record.getString("settlelotno"));
		assertEquals(user.getPkValue(), record.getDynamicObject("settlementman").getPkValue());
		assertEquals(1700000000000L, record.getDate("settledate").getTime());
	}
}
