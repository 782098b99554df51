/*
 * Drives the settlement service's write-backs and the undoing of transfer bills through by-name
 * calls, then checks the stored orders with reload. Most write-back methods take a list of
 * parameter maps, which writeBack builds from a single map. amount turns stored decimals into
 * plain strings, so a differing scale cannot affect a comparison. Every case builds its own
 * orders, receipts and transfer bills, so the asserted amounts follow only from the calls made in
 * that test.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.mservice.ServiceFixture.call;
import static kd.scmc.pm.mservice.ServiceFixture.line;
import static kd.scmc.pm.mservice.ServiceFixture.map;
import static kd.scmc.pm.mservice.ServiceFixture.order;
import static kd.scmc.pm.mservice.ServiceFixture.org;
import static kd.scmc.pm.mservice.ServiceFixture.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Links;
import kd.scmc.pm.HostFixture;

/**
 * The settlement service (PurService) that the finance and inventory apps call by name: write-backs of payments,
 * refunds, joined amounts and payables to purchase orders, and the VMI ownership transfers undone with their source.
 */
class PurServiceTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * The generic call casts the result to Boolean before unboxing; a null answer would throw
	 * NullPointerException here.
	 */
	private static boolean writeBack(String method, Map<String, Object> param) {
		return call("PurService", method, List.of(param));
	}

	/**
	 * For example, 50.000000 becomes "50" and zero becomes "0". toPlainString avoids the "5E+1"
	 * that toString would print after stripping 50.
	 */
	private static String amount(DynamicObject row, String field) {
		return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	/** A receipt of one row and a transfer bill of the status and settle status made from it by a conversion. */
	private static DynamicObject[] transfer(String billStatus, String settleStatus) {
		// The receipt is saved first so that its bill and line ids exist for the transfer's link
		// fields.
		DynamicObject receipt = object("im_purreceivebill");
		row(receipt, "billentry", "qty", n("1"));
		save(receipt);
		// A fresh bill number per call, because the refusal message quotes it.
		DynamicObject transfer = object("pm_transferbill", "billno", "TB-" + DataStore.newId(), "billstatus",
				billStatus);
		// srcbillid plus the lk_ fields (table id of the receipt's billentry, receipt id, receipt
		// line id) tie the transfer row to the receipt, so the receipt's id finds it.
		row(transfer, "billentry", "settlestatus", settleStatus, "srcbillid", receipt.getPkValue(), "lk_stableid",
				Links.table("im_purreceivebill", "billentry").getTableId(), "lk_sbillid", receipt.getPkValue(),
				"lk_sid", line(receipt, "billentry", 0).getPkValue());
		return new DynamicObject[] { receipt, save(transfer) };
	}

	@Test
	void transferBillsOfTheSourcesAreUndoneUnlessSettled() {
		// Arguments are bill status, then settle status. Only the settled case (settle status B)
		// is kept. The three with settle status A are removed whatever their bill status is.
		DynamicObject[] settled = transfer("C", "B");
		DynamicObject[] audited = transfer("C", "A");
		DynamicObject[] submitted = transfer("B", "A");
		DynamicObject[] saved = transfer("A", "A");
		List<Object> sources = List.of(settled[0].getPkValue(), audited[0].getPkValue(), submitted[0].getPkValue(),
				saved[0].getPkValue());

		Map<Object, Map<String, Object>> result = call("PurService", "deleteTansferBill", "im_purreceivebill",
				sources);

		// The result is keyed by source id; the values are read in the order of sources.
		assertEquals(List.of(false, true, true, true), sources.stream().map(id -> result.get(id).get("success"))
				.collect(Collectors.toList()));
		assertEquals("下游单据物权转移单" + settled[1].getString("billno") + "已VMI结算，不能反审核。",
				result.get(settled[0].getPkValue()).get("message"));
		// The settled transfer is still stored and still audited (C). The others load as null,
		// meaning they were deleted.
		assertEquals("C", reload(settled[1]).getString("billstatus"));
		assertNull(reload(audited[1]));
		assertNull(reload(submitted[1]));
		assertNull(reload(saved[1]));
		// A source that has no transfer bills gives an empty map.
		assertTrue(((Map<?, ?>) call("PurService", "deleteTansferBill", "im_purreceivebill",
				List.of(DataStore.newId()))).isEmpty());
	}

	@Test
	void prepaymentsAndRefundsGoToThePrepaidRowsFromTheLast() {
		// The fixture's rows are 300 prepaid (index 0) and 700 not prepaid (index 1); this adds a
		// 200 prepaid row at index 2.
		DynamicObject order = order(org());
		row(order, "purbillentry_pay", "payamount", n("200"), "isprepay", true);
		save(order);
		Object first = line(order, "purbillentry_pay", 0).getPkValue();
		Object last = line(order, "purbillentry_pay", 2).getPkValue();
		// Two payments of 100, to the first and last prepaid rows, and one of 5 marked issuccess
		// false.
		List<Map<String, Object>> payments = List.of(
				map("sourcepk", order.getPkValue(), "sourceentrypk", first, "amount", n("100")),
				map("sourcepk", order.getPkValue(), "sourceentrypk", last, "amount", n("100")),
				map("sourcepk", order.getPkValue(), "sourceentrypk", last, "amount", n("5"), "issuccess", false));

		assertTrue((Boolean) call("PurService", "WbPrePaidAmount", payments));
		// A refund of 150 is taken from the last prepaid row first: row 2 goes 100 → 0, then row 0
		// goes 100 → 50, and the total is 200 − 150 = 50. If the failed 5 had been counted, row 0
		// would end at 55.
		writeBack("WbPrePaidAmount", map("sourcepk", order.getPkValue(), "operate", "refund", "refundamt", n("150")));
		// The refunded state is loaded before the cancel, because the cancel changes the same
		// rows.
		DynamicObject refunded = reload(order);
		// Cancelling with −20 puts 20 back on the last prepaid row (0 → 20) and raises the total
		// from 50 to 70.
		writeBack("WbPrePaidAmount", map("sourcepk", order.getPkValue(), "operate", "cancelRefund", "refundamt",
				n("-20")));

		assertEquals(List.of("50", "0", "50"), List.of(amount(line(refunded, "purbillentry_pay", 0),
				"paidamount"), amount(line(refunded, "purbillentry_pay", 2), "paidamount"),
				amount(refunded, "paidpreallamount")));
		DynamicObject cancelled = reload(order);
		assertEquals(List.of("20", "70"), List.of(amount(line(cancelled, "purbillentry_pay", 2), "paidamount"),
				amount(cancelled, "paidpreallamount")));
	}

	@Test
	void paidJoinedAndPayableAmountsAreAddedWhereTheyBelong() {
		DynamicObject settleOrg = org();
		DynamicObject order = order(settleOrg);
		Object lineId = line(order, "billentry", 0).getPkValue();
		Object payRow = line(order, "purbillentry_pay", 1).getPkValue();

		// Only the write whose orgid matches the line's settlement organisation counts. The 300
		// sent with an unknown org leaves paidallamount at 30.
		writeBack("WbPaidAmount", map("mainbillid", order.getPkValue(), "mainbillentryid", lineId, "orgid",
				settleOrg.getPkValue(), "paidamount", n("30")));
		writeBack("WbPaidAmount", map("mainbillid", order.getPkValue(), "mainbillentryid", lineId, "orgid",
				DataStore.newId(), "paidamount", n("300")));
		// Joined amount 40 goes to payment row 1, the fixture's unprepaid 700 row.
		writeBack("WbJoinAmount", map("mainbillid", order.getPkValue(), "mainbillentryid", payRow, "joinamount",
				n("40")));
		writeBack("WbJoinPayableQty", map("mainbillid", order.getPkValue(), "mainbillentryid", lineId, "qty",
				n("2")));
		// The expected payable quantity of 5 equals the 2 written by WbJoinPayableQty plus the 3
		// verified. The payable amount of 90 is the first row alone, so the purself row's 1 and 10
		// are not added.
		List<Map<String, Object>> verified = new ArrayList<>(List.of(
				map("mainbillentryid", lineId, "orgid", settleOrg.getPkValue(), "verifyqty", n("3"), "verifyamt",
						n("90")),
				map("mainbillentryid", lineId, "orgid", settleOrg.getPkValue(), "verifyqty", n("1"), "verifyamt",
						n("10"), "verifyrelation", "purself")));
		boolean updated = call("PurService", "WbPayableQtyAmount", verified);

		DynamicObject stored = reload(order);
		assertTrue(updated);
		assertEquals(List.of("30", "40", "5", "90"), List.of(amount(stored, "paidallamount"),
				amount(line(stored, "purbillentry_pay", 1), "joinpayamount"),
				amount(line(stored, "billentry", 0), "payablepriceqty"),
				amount(line(stored, "billentry", 0), "payableamount")));
	}

	@Test
	void emptyAndUnknownWriteBacksAreRefused() {
		Map<String, Object> unknown = map("mainbillid", DataStore.newId(), "mainbillentryid", 1L, "qty", n("1"));

		// Each call returns false: an empty list, an order id that matches nothing, a prepayment
		// without sourcepk, and a purself row naming entry and org 1, which match no stored order.
		assertFalse((Boolean) call("PurService", "WbPaidAmount", List.of()));
		assertFalse(writeBack("WbJoinPayableQty", unknown));
		assertFalse(writeBack("WbPrePaidAmount", map("amount", n("1"))));
		assertFalse(writeBack("WbPayableQtyAmount", map("mainbillentryid", 1L, "orgid", 1L,
				"verifyrelation", "purself")));
	}
}
