// Replacement for the price model's quote helper (kd.mpscmm.msbd): whether a quote scheme quotes on the price model's
// dimensions, that is, its quote entity (quoteentity, an entity object whose id is the entity's number) is the price,
// tax and expense entity msbd_pricetax_expenses.
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import kd.bos.dataentity.entity.DynamicObject;

public class QuoteHelper {

	private static final String PRICETAX_EXPENSES = "msbd_pricetax_expenses";

	public static boolean isDimensionMode(DynamicObject quoteScheme) {
		DynamicObject quoteEntity = quoteScheme == null ? null : quoteScheme.getDynamicObject("quoteentity");
		return quoteEntity != null && PRICETAX_EXPENSES.equals(quoteEntity.getString("id"));
	}
}
