// Replacement for the price model's price adjustment helper (kd.mpscmm.msbd): the price lists a batch adjustment
// picks, the adjustment bills it makes of them, and the batch adjustment of an adjustment bill's price rows
// (priceentryentity); the adjustment that a price list's adjust operation makes of its chosen rows, and an audited
// adjustment's rows put on their price lists, with the fields the registry gives the price list
// (pricemodel.<price list>.adjustentity, .headfield, .pricefield: price row field:adjustment row field).
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.host.Registry;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
	 * material's, where "material" names one) with the fields "pricefield" maps (newAdjustBill). The bills are saved through their save operation; the view shows how many were made, and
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
			List<DynamicObject> priceRows = priceBill.getDynamicObjectCollection(PRICE_ENTRY).stream()
					.filter(priceRow -> material == null || Values.equal(priceRow.get("material"), material)).toList();
			DynamicObject adjust = newAdjustBill(entityId, (String[]) cusMap.get("headfield"), priceFields, priceBill,
					priceRows);
			adjust.set("changemode", cusMap.get("changemode"));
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
	 * An adjustment bill of the entity, numbered, of the price list: its head fields, the price list, and a row for
	 * each price row, with the fields "priceFields" maps taken over under their names in the adjustment, the row it
	 * adjusts ("srcentryid") and its flag "A" (a row of the price list adjusted).
	 */
	private static DynamicObject newAdjustBill(String entityId, String[] headFields, Map<String, String> priceFields,
			DynamicObject priceBill, List<DynamicObject> priceRows) {
		DynamicObject adjust = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityId));
		for (String field : headFields) {
			adjust.set(field, priceBill.get(field));
		}
		adjust.set("purpricelist", priceBill);
		adjust.set("billno", CodeRuleServiceHelper.getNumber(entityId, adjust, null));
		DynamicObjectCollection adjustRows = adjust.getDynamicObjectCollection(PRICE_ENTRY);
		for (DynamicObject priceRow : priceRows) {
			DynamicObject adjustRow = adjustRows.addNew();
			priceFields.forEach((field, adjustField) -> adjustRow.set(adjustField, priceRow.get(field)));
			adjustRow.set("srcpricelist", priceBill);
			adjustRow.set("srcentryid", priceRow.getPkValue());
			adjustRow.set("adjustflag", "A");
		}
		return adjust;
	}

	/**
	 * The adjust operation of a price list: an adjustment of its rows at the indexes, saved through its save
	 * operation; its id, or null where it was not saved.
	 */
	public static Object genAdjustBill(DynamicObject priceBill, int[] rows) {
		String entity = priceBill.getDataEntityType().getName();
		DynamicObjectCollection priceRows = priceBill.getDynamicObjectCollection(PRICE_ENTRY);
		String adjustEntity = Registry.get("pricemodel." + entity + ".adjustentity");
		DynamicObject adjust = newAdjustBill(adjustEntity, Registry.list("pricemodel." + entity + ".headfield")
				.toArray(new String[0]), priceFields(entity), priceBill,
				Arrays.stream(rows).mapToObj(priceRows::get).toList());
		return OperationServiceHelper.executeOperate("save", adjustEntity, new DynamicObject[] { adjust },
				OperateOption.create()).isSuccess() ? adjust.getPkValue() : null;
	}

	/**
	 * Puts an audited adjustment's rows on their price lists ("srcpricelist"): each onto the row it adjusts
	 * ("srcentryid"), or, where it names none (a row added by hand), a new row, with the adjustment's id and number.
	 */
	public static void applyAdjustBill(DynamicObject adjust) {
		Map<Object, DynamicObject> priceBills = new LinkedHashMap<>();
		for (DynamicObject adjustRow : adjust.getDynamicObjectCollection(PRICE_ENTRY)) {
			DynamicObject source = adjustRow.getDynamicObject("srcpricelist");
			if (source == null) {
				continue;
			}
			String entity = source.getDataEntityType().getName();
			DynamicObjectCollection priceRows = priceBills.computeIfAbsent(source.getPkValue(),
					pk -> BusinessDataServiceHelper.loadSingle(pk, entity)).getDynamicObjectCollection(PRICE_ENTRY);
			Object entryId = adjustRow.get("srcentryid");
			DynamicObject priceRow = priceRows.stream()
					.filter(row -> !Values.equal(entryId, 0L) && Values.equal(row.getPkValue(), entryId)).findFirst()
					.orElseGet(priceRows::addNew);
			priceFields(entity).forEach((field, adjustField) -> priceRow.set(field, adjustRow.get(adjustField)));
			priceRow.set("adjustbillid", adjust.getPkValue());
			priceRow.set("adjustbillno", adjust.getString("billno"));
		}
		SaveServiceHelper.save(priceBills.values().toArray(new DynamicObject[0]));
	}

	/** The price row fields of the price list entity, each with its adjustment row field. */
	private static Map<String, String> priceFields(String entity) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : Registry.list("pricemodel." + entity + ".pricefield")) {
			fields.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
		}
		return fields;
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
