/*
 * Replaces the default drill-down on the "adjustbillno" column of the purchase price list list. It
 * cancels the normal hyperlink action, looks up the adjustment bill id stored on the clicked entry
 * row, and opens that pm_purpriceadjust bill read-only in a new main tab. Clicks on any other
 * column keep the platform behaviour.
 */
package kd.scmc.pmp.formplugin.price;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurPriceListListPlugin extends AbstractListPlugin {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {

		String fieldName = e.getHyperLinkClickEvent().getFieldName();
		if (StringUtils.equals("adjustbillno", fieldName)) {
			e.setCancel(true);

			BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
			// 获取当前行的分录标识
			Object pkId = clickEvent.getCurrentRow().getEntryPrimaryKeyValue();
			// 通过分录标识查询对应的调价单标识
			QFilter q = new QFilter("priceentryentity.id","=",pkId);
			// One query by entry id returns the stored adjustbillid. If no row matches, nothing
			// opens, and because the default action was already cancelled the click has no effect.
			DynamicObject res = QueryServiceHelper.queryOne("pm_purpricelist", "priceentryentity.adjustbillid, priceentryentity.adjustbillno", new QFilter[] {q});
			if (res != null) {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setPkId(res.get("priceentryentity.adjustbillid"));
				showParameter.setFormId("pm_purpriceadjust");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			}
		}
	}


}
