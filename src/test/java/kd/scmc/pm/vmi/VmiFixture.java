package kd.scmc.pm.vmi;

import static kd.scmc.pm.HostFixture.n;
import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Transfer bills of the VMI settlement, each test with its own organisations, supplier and material.
 */
public final class VmiFixture {

	private VmiFixture() {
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
