// Replacement for the manufacturing base module's component list service (cloud "bd", app "mpdm", service
// "IMPDMMftGenStocksUtils") that the outsourcing order calls once saved: each row of the order gets a component
// list (a bill of the given entity, om_componentlist: billno, orderid, orderentryid, material, bomid, qty, status
// "A") whose rows (stockentry: material, qty) are the components of the row's BOM (pdm_mftbom, its rows "entry":
// entrymaterial, entryqtynumerator per entryqtydenominator of the product) for the row's base quantity. A list not
// yet submitted is made again; one submitted or audited is left as it is.
package kd.bd.mpdm.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MPDMMftGenStocksUtils {

	/** Makes the component lists of the order's rows. */
	public void genStocksNew(DynamicObject order, String operation, String stockEntity) {
		DynamicObjectCollection rows = order.getDynamicObjectCollection("billentry");
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			Object rowId = row.getPkValue();
			boolean kept = false;
			for (DynamicObject list : DataStore.find(stockEntity, list -> Values.equal(list.get("orderentryid"), rowId))) {
				if ("A".equals(list.getString("billstatus"))) {
					DataStore.delete(stockEntity, list.getPkValue());
				} else {
					kept = true;
				}
			}
			if (!kept) {
				DataStore.save(componentList(order, row, i + 1, stockEntity));
			}
		}
	}

	private static DynamicObject componentList(DynamicObject order, DynamicObject row, int seq, String stockEntity) {
		DynamicObject list = new DynamicObject(MetadataServiceHelper.getDataEntityType(stockEntity));
		BigDecimal qty = row.getBigDecimal("baseqty");
		list.set("billno", order.getString("billno") + "-" + seq);
		list.set("billstatus", "A");
		list.set("orderid", order.getPkValue());
		list.set("orderentryid", row.getPkValue());
		list.set("material", row.get("material"));
		list.set("bomid", row.getLong("bomid"));
		list.set("qty", qty);
		DynamicObject bom = row.getLong("bomid") == 0L ? null : DataStore.find("pdm_mftbom", row.getLong("bomid"));
		DynamicObjectCollection components = list.getDynamicObjectCollection("stockentry");
		for (DynamicObject bomRow : bom == null ? new DynamicObjectCollection() : bom.getDynamicObjectCollection("entry")) {
			DynamicObject component = components.addNew();
			component.set("material", bomRow.get("entrymaterial"));
			component.set("qty", qty.multiply(bomRow.getBigDecimal("entryqtynumerator"))
					.divide(bomRow.getBigDecimal("entryqtydenominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros());
		}
		return list;
	}
}
