// Replacement for the price model's price adjustment helper (kd.mpscmm.msbd): the price lists a batch adjustment
// picks, the adjustment bills it makes of them, and the batch adjustment of an adjustment bill's price rows
// (priceentryentity).
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;

public class PriceAdjustHelper {

	private static final String PRICE_ENTRY = "priceentryentity";

	/**
	 * The filter of the price lists to adjust: audited (status C) and enabled ones whose fields (paths of the price
	 * list) hold what the batch adjustment's fields of the same name (the path's last part) hold, where these are
	 * filled in.
	 */
	public static QFilter getQFilter(DynamicObject bill, String[] fields) {
		QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
		for (String field : fields) {
			Object value = Values.plain(bill.get(field.substring(field.lastIndexOf('.') + 1)));
			if (value != null && !"".equals(value)) {
				filter.and(new QFilter(field, "=", value));
			}
		}
		return filter;
	}

	/**
	 * Makes an adjustment bill (of the entity "entityid") of each price list in "bills": its head fields
	 * ("headfield") and its price list, the way it was made ("changemode"), and a row for each price row (only the
	 * material's, where "material" names one) with the fields "pricefield" maps, taken over under their names in
	 * the adjustment. The bills are saved through their save operation; the view shows how many were made, and
	 * "adjustresult" tells whether all were. The batch adjustment itself, whose filter picked the price lists, adds
	 * nothing to the bills.
	 */
	@SuppressWarnings("unchecked")
	public static void batchGenAdjustBill(Map<String, Object> cusMap, DynamicObject bill, IFormView view) {
		DynamicObject[] priceBills = (DynamicObject[]) cusMap.get("bills");
		if (priceBills == null || priceBills.length == 0) {
			return;
		}
		String entityId = (String) cusMap.get("entityid");
		Map<String, String> priceFields = (Map<String, String>) cusMap.get("pricefield");
		Object material = cusMap.get("material");
		int success = 0;
		for (DynamicObject priceBill : priceBills) {
			DynamicObject adjust = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityId));
			for (String field : (String[]) cusMap.get("headfield")) {
				adjust.set(field, priceBill.get(field));
			}
			adjust.set("purpricelist", priceBill);
			adjust.set("changemode", cusMap.get("changemode"));
			DynamicObjectCollection adjustRows = adjust.getDynamicObjectCollection(PRICE_ENTRY);
			for (DynamicObject priceRow : priceBill.getDynamicObjectCollection(PRICE_ENTRY)) {
				if (material != null && !Values.equal(priceRow.get("material"), material)) {
					continue;
				}
				DynamicObject adjustRow = adjustRows.addNew();
				priceFields.forEach((field, adjustField) -> adjustRow.set(adjustField, priceRow.get(field)));
				adjustRow.set("srcpricelist", priceBill);
				adjustRow.set("adjustflag", "A");
			}
			if (OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[] { adjust },
					OperateOption.create()).isSuccess()) {
				success++;
			}
		}
		view.showMessage(String.format("共%s条数据，成功%s条，失败%s条。", priceBills.length, success,
				priceBills.length - success));
		cusMap.put("adjustresult", success == priceBills.length);
	}

	/**
	 * Adjusts the price rows of the bill at the indexes: each adjustment's field by its rate (in percent of the
	 * price) or amount.
	 */
	public static void caclAdjustResult(List<PriceBatchAdjustInfo> adjustInfos, DynamicObject bill, int[] rows) {
		DynamicObjectCollection priceRows = bill.getDynamicObjectCollection(PRICE_ENTRY);
		for (PriceBatchAdjustInfo adjustInfo : adjustInfos) {
			for (int row : rows) {
				if (row < 0 || row >= priceRows.size()) {
					continue;
				}
				DynamicObject priceRow = priceRows.get(row);
				BigDecimal price = priceRow.getBigDecimal(adjustInfo.getAdjustField());
				BigDecimal adjusted = PriceBatchAdjustInfo.BY_RATE.equals(adjustInfo.getAdjustType())
						? price.add(price.multiply(adjustInfo.getAdjustValue()).movePointLeft(2))
						: price.add(adjustInfo.getAdjustValue());
				priceRow.set(adjustInfo.getAdjustField(), adjusted);
			}
		}
	}
}
