/*
 * Drives the purchase quote scheme list: on first load the isnewmode filter column is defaulted
 * from PurPriceHelper.isNewMode(), and that choice is cached in the page cache. setFilter then
 * keeps adding the matching isnewmode condition until a search clears the cached value. Before a
 * copy, a selection that spans several records is refused. A copy is also refused when the
 * scheme's mode, as judged by QuoteHelper.isDimensionMode, disagrees with the current parameter,
 * and a tip tells the user which way to switch it.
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
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.scmc.pm.business.helper.PurPriceHelper;

/**
 * @Description 供应链_采购_业务服务平台_采购报价方案列表插件
 */
public class PurQuoteSchemeListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(PurQuoteSchemeListPlugin.class);

    /**
     * Page cache key set by filterContainerInit, read by setFilter and removed by
     * filterContainerSearchClick; it holds "1", "0" or nothing.
     */
    private static final String ISINIT_KEY = "HASINIT";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // When the list is opened with schemeList_isFrom_strategyF7 equal to "1", no default is
        // set and nothing is cached, so setFilter adds no isnewmode condition.
        if (!("1").equals(getView().getFormShowParameter().getCustomParams().get("schemeList_isFrom_strategyF7")))
        {
            List<FilterColumn> filterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                // 初始化采购价格参数中启用价格模型
                if ("isnewmode".equals(filterColumn.getFieldName())
                    && (filterColumn.getDefaultValues() == null || filterColumn.getDefaultValues().size() == 0)) {
                    // Applies only when the column has no default yet, so a value the filter
                    // already carries is kept; the cached "1" or "0" mirrors the default chosen
                    // here.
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
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // After a search, setFilter no longer forces isnewmode, which leaves the user's own filter
        // values in charge.
        this.getPageCache().remove(ISINIT_KEY);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // For example, with the parameter on the cache holds "1" and the query gains isnewmode =
        // true; with nothing cached no condition is added.
        if ("1".equals(this.getPageCache().get(ISINIT_KEY))) {
            e.getQFilters().add(new QFilter("isnewmode", "=", true));
        } else if ("0".equals(this.getPageCache().get(ISINIT_KEY))) {
            e.getQFilters().add(new QFilter("isnewmode", "=", false));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Try-with-resources closes the span on every path, including the early return.
        try (final TraceSpan tracer = Tracer.create(PurQuoteSchemeListPlugin.class.getSimpleName(),
            "beforeDoOperation: " + args.getSource())) {
            if (args.getSource() instanceof FormOperate) {
                FormOperate formOperate = (FormOperate)args.getSource();
                String operateKey = formOperate.getOperateKey();
                if ("copy".equals(operateKey)) {
                    BillList billlistap = (BillList)this.getControl("billlistap");
                    // Several rows pass only if all share the first row's primary key, for
                    // instance several rows of one scheme; keys A, A pass while A, B cancel.
                    if (billlistap.getSelectedRows() != null && billlistap.getSelectedRows().size() > 1) {
                        Object firstPrimaryKeyValue = billlistap.getSelectedRows().get(0).getPrimaryKeyValue();
                        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                        for (int i = 1; i < selectedRows.size(); i++) {
                            if (!firstPrimaryKeyValue.equals(selectedRows.get(i).getPrimaryKeyValue())) {
                                args.setCancel(true);
                                this.getView().showTipNotification(ResManager.loadKDString(
                                    "不支持批量复制，请重新选择数据。", "PurQuoteStrategyListPlugin_0", "scmc-pm-formplugin"));
                                // This return also skips super.beforeDoOperation at the end of the
                                // method.
                                return;
                            }
                        }
                    }
                    ListSelectedRow selectedRowInfo = billlistap.getCurrentSelectedRowInfo();
                    String selectProperties = new StringBuilder().append("quoteentity").append(",")
                        .append("isnewmode").toString();
                    // Only quoteentity and isnewmode are loaded for the mode check that follows.
                    DynamicObject quoteSchemeObj = BusinessDataServiceHelper.loadSingle(
                        selectedRowInfo.getPrimaryKeyValue(), "plat_quotescheme", selectProperties);
                    // Either mismatch cancels: the parameter on with a non-dimension scheme, or
                    // the parameter off with a dimension scheme; matching pairs let the copy go
                    // ahead.
                    if (PurPriceHelper.isNewMode() && !QuoteHelper.isDimensionMode(quoteSchemeObj)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先禁用供应链参数“采购价格启用价格模型”。",
                            "PurQuoteCopyParamValidator_0", "scmc-pm-formplugin"));
                        args.setCancel(true);
                    } else if (!PurPriceHelper.isNewMode() && QuoteHelper.isDimensionMode(quoteSchemeObj)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先启用供应链参数“采购价格启用价格模型”。",
                            "PurQuoteCopyParamValidator_1", "scmc-pm-formplugin"));
                        args.setCancel(true);
                    }
                }
            }
        }
        super.beforeDoOperation(args);
    }

}
