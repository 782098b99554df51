/*
 * Supplies the purchase-application bill's settings to the shared auto-quote form logic: the
 * header organization key, the billentry grid, and whether quoting is on for that organization.
 * After the view updates, afterUpdateView copies each row's tax rate, recalculates amounts,
 * refreshes the grid and writes the header totals.
 */
package kd.scmc.pm.formplugin.apply;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.formplugin.AbstractAutoQuotePlugin;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;

/**
 * 采购申请单自动报价表单插件
 */
public class PurApplyAutoQuoteBillPlugin extends AbstractAutoQuotePlugin {

	@Override
	protected String getMainOrgKey() {
		return "org";
	}

	@Override
	protected String getQuoteBillEntryNumber() {
		return "billentry";
	}

	@Override
	protected boolean isAutoQuote() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			return false;
		}
		// Reads the pm system parameter isautoquote for the chosen organization; a missing
		// organization or an unset parameter both mean no auto-quote.
		Boolean iSAutoQuote = (Boolean) SysParamHelper.getSysParam4pm((Long) org.getPkValue(), "isautoquote");
		if (iSAutoQuote == null) {
			return false;
		}
		return iSAutoQuote;
	}

	@Override
	protected void afterUpdateView() {
		String stopChangeKey = "stopChange";
		String taxRateKey = "taxrate";
		IDataModel model = getModel();
		IPageCache pageCache = getPageCache();

		int entryRowCount = model.getEntryRowCount("billentry");
		// Row edits below are made with stopChange set to "true", so handlers that check this flag
		// skip them until every row is set.
		pageCache.put(stopChangeKey, "true");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject taxRate = (DynamicObject) model.getValue("taxrateid", i);
			BigDecimal taxRateValue;
			// A row without a tax-rate record gets zero, so the amount calculation never sees a
			// null rate.
			if (taxRate != null) {
				taxRateValue = taxRate.getBigDecimal(taxRateKey);
			} else {
				taxRateValue = BigDecimalUtil.ZERO;
			}
			model.setValue("taxrate", taxRateValue, i);
		}
		Map<String, BigDecimal> totalAmountMap = AmountHelper.calcAllAmount(model.getDataEntity(true), getPurApplyPropertyKey());
		pageCache.put(stopChangeKey, "false");

		getView().updateView("billentry");

		// The totals are written only after the flag is reset and the grid refreshed, so these
		// header changes go through normal change handling.
		for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
			model.setValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 采购申请特有属性处理Key
	 *
	 * @return AmountPropertyKey
	 */
	private AmountPropertyKey getPurApplyPropertyKey() {
		// Clears the total amount and total tax amount keys on the instance from getInstance
		// before it is handed to calcAllAmount.
		AmountPropertyKey propertyKey = AmountPropertyKey.getInstance();
		propertyKey.setTotalAmount(null);
		propertyKey.setTotalTaxAmount(null);
		return propertyKey;
	}
}
