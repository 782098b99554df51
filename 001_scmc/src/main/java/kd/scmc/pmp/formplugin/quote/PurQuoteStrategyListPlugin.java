/*
 * Drives the purchase quote strategy list the same way as the scheme list: the isnewmode filter
 * column is defaulted from PurPriceHelper.isNewMode() on first load, and that choice is cached.
 * setFilter applies the same condition until a search clears the cached value. A copy is refused
 * when the selection spans several records, or when the strategy's stored isnewmode flag disagrees
 * with the current parameter.
 */
package kd.scmc.pmp.formplugin.quote;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.business.helper.PurPriceHelper;

public class PurQuoteStrategyListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(PurQuoteStrategyListPlugin.class);

    /**
     * Page cache key set by filterContainerInit, read by setFilter and removed by
     * filterContainerSearchClick.
     */
    private static final String ISINIT_KEY = "HASINIT";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Unlike the scheme list, the default is applied however the list was opened.
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            // 初始化采购价格参数中启用价格模型
            if ("isnewmode".equals(filterColumn.getFieldName())
                && (filterColumn.getDefaultValues() == null || filterColumn.getDefaultValues().size() == 0)) {
                // A default is set only when the column carries none; the cached "1" or "0"
                // records which one was chosen.
                if (PurPriceHelper.isNewMode()) {
                    filterColumn.setDefaultValues(Collections.singletonList("1"));
                    this.getPageCache().put(ISINIT_KEY, "1");
                } else {
                    filterColumn.setDefaultValues(Collections.singletonList("0"));
                    this.getPageCache().put(ISINIT_KEY, "0");
                }
                // Only the first isnewmode column is handled.
                break;
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Clearing the flag hands filtering over to the values the user searched with.
        this.getPageCache().remove(ISINIT_KEY);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // With no cached flag, no isnewmode condition is added.
        if ("1"
            .equals(this.getPageCache().get(ISINIT_KEY))) {
            e.getQFilters().add(new QFilter("isnewmode", "=", true));
        } else if ("0"
            .equals(this.getPageCache().get(ISINIT_KEY))) {
            e.getQFilters().add(new QFilter("isnewmode", "=", false));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Try-with-resources closes the span on every path, including the early return.
        try (final TraceSpan tracer = Tracer.create("SalQuoteStrategyListPlugin",
            "beforeDoOperation: " + args.getSource())) {
            if (args.getSource() instanceof FormOperate) {
                FormOperate formOperate = (FormOperate)args.getSource();
                String operateKey = formOperate.getOperateKey();
                if ("copy".equals(operateKey)) {
                    BillList billlistap = (BillList)this.getControl("billlistap");
                    // Multiple rows pass only if they all share the first row's primary key; keys
                    // A, A pass and A, B cancel.
                    if (billlistap.getSelectedRows() != null && billlistap.getSelectedRows().size() > 1) {
                        Object firstPrimaryKeyValue = billlistap.getSelectedRows().get(0).getPrimaryKeyValue();
                        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                        for (int i = 1; i < selectedRows.size(); i++) {
                            if (!firstPrimaryKeyValue.equals(selectedRows.get(i).getPrimaryKeyValue())) {
                                args.setCancel(true);
                                this.getView().showTipNotification(ResManager.loadKDString(
                                    "不支持批量复制，请重新选择数据。", "PurQuoteStrategyListPlugin_0", "scmc-pm-formplugin"));
                                // This return skips super.beforeDoOperation at the end of the
                                // method.
                                return;
                            }
                        }
                    }
                    ListSelectedRow selectedRowInfo = billlistap.getCurrentSelectedRowInfo();
                    // Only isnewmode is loaded, which is all isDimensionMode reads.
                    String selectProperties = "isnewmode";
                    DynamicObject quoteStrategyObj = BusinessDataServiceHelper.loadSingle(
                        selectedRowInfo.getPrimaryKeyValue(), "plat_quotestrategy", selectProperties);
                    // A mismatch in either direction cancels: the parameter on with a strategy
                    // whose isnewmode is false, or the parameter off with one whose flag is true.
                    if (PurPriceHelper.isNewMode() && !isDimensionMode(quoteStrategyObj)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先禁用供应链参数“采购价格启用价格模型”。",
                            "PurQuoteCopyParamValidator_0", "scmc-pm-formplugin"));
                        args.setCancel(true);
                    } else if (!PurPriceHelper.isNewMode() && isDimensionMode(quoteStrategyObj)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先启用供应链参数“采购价格启用价格模型”。",
                            "PurQuoteCopyParamValidator_1", "scmc-pm-formplugin"));
                        args.setCancel(true);
                    }
                }
            }
        }
        super.beforeDoOperation(args);
    }

    /**
     * The mode here is the stored isnewmode flag, not the quote entity that the scheme plugins
     * check.
     */
    private boolean isDimensionMode(DynamicObject quoteBill) {
        return quoteBill.getBoolean("isnewmode");
    }
}
