package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Schedules;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * Transfer bills of the VMI settlement, each test with its own organisations, supplier and material.
 */
public final class VmiFixture {

	/** The settle source entity of the settle model. */
	public static final String SOURCE = "im_materialreqoutbill";

	private VmiFixture() {
	}

	/**
	 * The settle model of the settle source (made once): its bills go to purchase-in bills and to its own stock
	 * bills, and come from it to transfer bills, by the registry's rules.
	 */
	public static void settleModel() {
		if (QueryServiceHelper.exists("pm_vmisettlemodel", new QFilter[] { new QFilter("enable", "=", "1") })) {
			return;
		}
		saved("pm_vmisettlemodel", "enable", "1", "status", "C", "vmisettlesrcbill",
				saved("bos_entityobject", "id", SOURCE, "number", SOURCE), "purinbill",
				saved("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill"), "topurinbillrule",
				saved("botp_convertrule", "id", "vmi_topurin"), "tovmisettlesrcbillrule",
				saved("botp_convertrule", "id", "vmi_toreqout"), "totransferbillrule",
				saved("botp_convertrule", "id", "vmi_totransfer"));
	}

	/** An audited transfer bill of an organisation of its own (the number), of six of a material at the price. */
	public static DynamicObject transferBill(String number, String price) {
		DynamicObject currency = saved("bd_currency", "number", "CNY-" + number);
		DynamicObject org = org(number, currency, saved("bd_exratetable", "number", "R-" + number));
		DynamicObject bill = transferBill("TB-" + number, org, org, SOURCE, saved("bd_supplier", "number", "S-" + number),
				material("M-" + number), "6", "0", price);
		bill.set("createtime", TimeServiceHelper.now());
		return HostFixture.save(bill);
	}

	/** The settle record of an audited transfer bill of an inner transaction, settled by the cycle (see transferBill). */
	public static DynamicObject innerTransactionRecord(String number) {
		DynamicObject bill = transferBill(number, "10");
		bill.set("isintertransaction", true);
		HostFixture.save(bill);
		cycle(number);
		return records(bill).get(0);
	}

	/** Runs the cycle settlement of the stock organisation of the number from its schedule. */
	public static Map<String, Object> cycle(String invOrgNumber) {
		Map<String, Object> params = new HashMap<>();
		params.put("invorg_no", invOrgNumber);
		Schedules.run("pm_vmicyclesettle", params);
		return params;
	}

	/** The settle records of the transfer bill, as stored. */
	public static List<DynamicObject> records(DynamicObject bill) {
		return List.of(BusinessDataServiceHelper.load("pm_vmisettlerecord", "id",
				new QFilter[] { new QFilter("billentry.srcbillid", "=", bill.getPkValue()) })).stream()
				.map(record -> BusinessDataServiceHelper.loadSingle(record.getPkValue(), "pm_vmisettlerecord")).toList();
	}

	/** An accounting organisation of its own, whose base currency is the currency. */
	public static DynamicObject org(String number, DynamicObject currency, DynamicObject rateTable) {
		DynamicObject org = saved("bos_org", "number", number, "name", number, "fisaccounting", true);
		saved("bd_baseaccounting", "org", org, "basecurrency", currency, "exratetable", rateTable);
		return org;
	}

	/**
	 * An audited transfer bill of the stock organisation, bought by the purchasing one, from the settle source entity,
	 * with rows of material, quantity, joined quantity and price (with tax the same).
	 */
	public static DynamicObject transferBill(String billNo, DynamicObject org, DynamicObject purOrg, String srcEntity,
			DynamicObject supplier, Object... materialQtyJoinPrice) {
		DynamicObject unit = saved("bd_measureunits", "number", "PCS-" + billNo);
		DynamicObject bill = object("pm_transferbill", "billno", billNo, "org", org, "purorg", purOrg, "billstatus", "C",
				"srcbillform", saved("bos_entityobject", "id", srcEntity, "number", srcEntity), "biztime",
				kd.bos.servicehelper.TimeServiceHelper.now(), "isintertransaction", false);
		for (int i = 0; i < materialQtyJoinPrice.length; i += 4) {
			String qty = (String) materialQtyJoinPrice[i + 1];
			String price = (String) materialQtyJoinPrice[i + 3];
			row(bill, "billentry", "material", materialQtyJoinPrice[i], "supplier", supplier, "unit", unit, "baseunit",
					unit, "qty", n(qty), "baseqty", n(qty), "auxqty", n("0"), "joinqty", n((String) materialQtyJoinPrice[i + 2]),
					"joinbaseqty", n((String) materialQtyJoinPrice[i + 2]), "joinauxqty", n("0"), "price", n(price),
					"priceandtax", n(price), "amountandtax", n(price).multiply(n(qty)), "seq", i / 4 + 1, "settlestatus",
					"A", "excutedstatus", "A");
		}
		return save(bill);
	}

	/** A material that is its own master. */
	public static DynamicObject material(String number) {
		DynamicObject material = saved("bd_material", "number", number);
		material.set("masterid", material);
		return save(material);
	}
}
