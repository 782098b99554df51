/*
 * List plugin for purchase price adjustment bills, with two handlers that share no state. When the
 * list is opened with a custom "org" parameter, it presets the org-name common filter column to
 * that value. When a hyperlink on a price-list field of a row is clicked, it replaces the default
 * link action. It loads the row's referenced purchase price list and opens that list in a new main
 * tab in view mode.
 */
package kd.scmc.pmp.formplugin.adjust;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.utils.CommonUtils;

public class PurPriceAdjustListPlugin extends AbstractListPlugin {
    /**
     * Field name of the common filter column that gets the org default.
     */
    private static final String ORGNAME = "org.name";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // With no "org" custom parameter the filter columns keep their own defaults.
        Object orgIg = this.getView().getFormShowParameter().getCustomParam("org");
        if (orgIg == null) {
            return;
        }
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn cloum : filterColumnList) {
            if (ORGNAME.equals(cloum.getFieldName())) {
                // Every column with this field name gets the parameter's string form as its
                // default.
                cloum.setDefaultValue(orgIg.toString());
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            String fieldName = args.getFieldName();
            // The name must contain "pricelist" after its first character: "purpricelist" gives
            // index 3 and matches, while a name starting with "pricelist" gives 0 and does not.
            if (fieldName.indexOf("pricelist") > 0) {
                BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
                // Cancelled before the load, so when the bill is not found the click opens nothing
                // at all.
                args.setCancel(true);
                ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
                Long selectId = (Long) currentRow.getPrimaryKeyValue();
                // Only the purpricelist property is loaded, which is all the form below needs.
                final DynamicObject dys = BusinessDataServiceHelper.loadSingleFromCache(selectId, "pm_purpriceadjust", "purpricelist");
                if (!CommonUtils.isNull(dys)) {
                    final DynamicObject salepricelist = (DynamicObject) dys.get("purpricelist");
                    final BillShowParameter showParameter = new BillShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setFormId("pm_purpricelist");
                    showParameter.setPkId(salepricelist.getPkValue());
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
            }

        }
    }
}
