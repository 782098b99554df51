// Replacement for the supply-chain base module's automatic price quote of a bill form (kd.mpscmm.msbd): when a row of
// the quote entry gets another material, unit or supplier and the bill quotes automatically, the row is quoted from
// the purchase price lists, and the subclass works the bill out again (afterUpdateView). A price is a row of the
// entry priceentryentity of an audited price list (pm_purpricelist, status C) of the bill's main organisation:
// it fits the bill row when it has the row's material and, where the price row names them, its unit and supplier,
// and the bill's date (biztime; today where it has none) lies between its priceeffectdate and priceexpirydate; the
// one that took effect last is taken. The row gets its tax-inclusive price, price and tax rate (taxrateid).
package kd.mpscmm.msbd.formplugin;

import java.util.Date;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractAutoQuotePlugin extends AbstractBillPlugIn {

	private static final List<String> QUOTE_FIELDS = List.of("material", "unit", "supplier");
	private static final String PRICE_ENTRY = "priceentryentity";

	/** The header field of the bill's main organisation, whose price lists quote. */
	protected abstract String getMainOrgKey();

	/** The entry whose rows are quoted. */
	protected abstract String getQuoteBillEntryNumber();

	/** Whether the bill quotes automatically now. */
	protected abstract boolean isAutoQuote();

	/** Works the bill out again after rows were quoted. */
	protected abstract void afterUpdateView();

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String field = e.getProperty().getName();
		IDataModel model = getModel();
		if (!QUOTE_FIELDS.contains(field) || model.getEntryRowCount(getQuoteBillEntryNumber()) == 0 || !isAutoQuote()) {
			return;
		}
		boolean quoted = false;
		for (ChangeData change : e.getChangeSet()) {
			quoted |= quote(change.getRowIndex());
		}
		if (quoted) {
			afterUpdateView();
		}
	}

	/** Quotes the row; false where no price fits it. */
	private boolean quote(int row) {
		IDataModel model = getModel();
		String entry = getQuoteBillEntryNumber();
		DynamicObject line = model.getEntryRowEntity(entry, row);
		DynamicObject org = (DynamicObject) model.getValue(getMainOrgKey());
		if (line.getDynamicObject("material") == null || org == null) {
			return false;
		}
		Date date = model.getDataEntity().getDate("biztime");
		Date day = date == null ? new Date() : date;
		DynamicObject best = null;
		QFilter filter = new QFilter("org", "=", org.getPkValue()).and(new QFilter("status", "=", "C"))
				.and(new QFilter(PRICE_ENTRY + ".material", "=", line.getDynamicObject("material").getPkValue()));
		for (DynamicObject priceList : BusinessDataServiceHelper.load("pm_purpricelist", "*",
				new QFilter[] { filter })) {
			for (DynamicObject price : priceList.getDynamicObjectCollection(PRICE_ENTRY)) {
				if (fits(price, line, day) && (best == null || !effect(price).before(effect(best)))) {
					best = price;
				}
			}
		}
		if (best == null) {
			return false;
		}
		model.beginInit();
		model.setValue("priceandtax", best.getBigDecimal("priceandtax"), row);
		model.setValue("price", best.getBigDecimal("price"), row);
		model.setValue("taxrateid", best.getDynamicObject("taxrateid"), row);
		model.endInit();
		return true;
	}

	private static boolean fits(DynamicObject price, DynamicObject line, Date day) {
		return same(price.getDynamicObject("material"), line.getDynamicObject("material"))
				&& (price.getDynamicObject("unit") == null
						|| same(price.getDynamicObject("unit"), line.getDynamicObject("unit")))
				&& (price.getDynamicObject("supplier") == null
						|| same(price.getDynamicObject("supplier"), line.getDynamicObject("supplier")))
				&& !effect(price).after(day)
				&& (price.getDate("priceexpirydate") == null || !price.getDate("priceexpirydate").before(day));
	}

	private static Date effect(DynamicObject price) {
		Date effect = price.getDate("priceeffectdate");
		return effect == null ? new Date(0L) : effect;
	}

	private static boolean same(DynamicObject left, DynamicObject right) {
		return left != null && right != null && left.getPkValue().equals(right.getPkValue());
	}
}
