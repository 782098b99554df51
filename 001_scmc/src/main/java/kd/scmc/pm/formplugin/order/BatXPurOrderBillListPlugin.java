/*
 * Adds two behaviours to the list of purchase order batch change bills. Clicking the source bill
 * number on a line opens that line's source purchase order read-only in a new main tab. It finds
 * the order by querying the batch bill entry for its stored source id. Filtering appends a
 * purchase group isolation condition for the current user and the chosen orgs, unless the list is
 * already filtered by a bill id.
 */
package kd.scmc.pm.formplugin.order;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;

public class BatXPurOrderBillListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The base handling runs first; the custom behaviour applies only to bill list link clicks
        // on the source bill number field.
        super.billListHyperLinkClick(args);

        if (args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            String fieldName = args.getFieldName();

            //点击打开原采购订单
            if ("xsbillno".equals(fieldName)) {
                BillListHyperLinkClickEvent hyperLinkClickEvent =
                        (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();

                // Default link handling is cancelled before the early returns, so a click on this
                // field never opens the batch bill itself, even when no source order is found.
                args.setCancel(true);
                ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
                if (currentRow == null) {
                    return;
                }
                // The clicked line's entry primary key; null or 0 means no entry row was clicked,
                // so nothing opens.
                Long entryId = (Long) currentRow.getEntryPrimaryKeyValue();
                if (entryId == null || entryId == 0L) {
                    return;
                }
                // The id of the source order is read from the stored entry, not from the list row,
                // so it reflects the saved xsbillid.
                QFilter entryFilter = new QFilter("entryentity.id", QCP.equals, entryId);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName(), "pm_batxpurorderbill",
                        "entryentity.xsbillid xsbillid", new QFilter[]{entryFilter}, null)) {
                    if (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                       // A line that has no stored source id opens no form.
                       if( row.getLong("xsbillid") != null){
                           BillShowParameter showParameter = new BillShowParameter();
                           showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                           showParameter.setFormId("pm_purorderbill");
                           showParameter.setPkId(row.getLong("xsbillid"));
                           showParameter.setStatus(OperationStatus.VIEW);

                           this.getView().showForm(showParameter);
                       }

                    }
                }
            }

        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        // Any existing id filter with a value means the list is already narrowed to specific
        // bills, so no isolation filter is added.
        for (QFilter qf : qFilters) {
            if ("id".equals(qf.getProperty()) && null != qf.getValue()) {
                //已按单据id过滤，无需再设置过滤
                return;
            }
        }

        ((ListView) this.getView()).getBillFormId();
        //业务组织ID
        List<Long> orgList = null;
        //从主组织过滤条件中取采购组织
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // The org ids come from the main org filter's value, cast to a list. When there is no main
        // org filter, orgList stays null for the helper.
        if (mainOrgQFilter != null) {
            Object value = mainOrgQFilter.getValue();
            if (value != null) {
                orgList = (List<Long>) value;
            }
        }

        BillList billList = (BillList) e.getSource();
        // Entity id is empty when the event source is not a bill list.
        String entityId = (billList == null ? "" : billList.getEntityId());

        //获取当前登录用户
        long userId = UserServiceHelper.getCurrentUserId();

        // Builds the isolation condition for purchase groups in field h_operatorgroup, using the
        // current user and the chosen orgs, and always appends it to the list filters.
        QFilter operatorFilter = OperatorGroupFilterHelper
                .getQFilter("/JJVO8XV9MVB", entityId, "foperatorgroupisolate", OperatorGrpTypeEnum.PURCHASEGRP.getValue(),
                        "02", userId, orgList, "h_operatorgroup");
        e.getQFilters().add(operatorFilter);
    }
}
