/*
 * Validates the "copy" operation on the quote scheme group list before it runs. Several selected
 * rows are allowed only if they all share one primary key; otherwise copy is cancelled. The
 * current row's group is then loaded with its quoteentity and checked against the price-model
 * switch from PurPriceHelper.isNewMode. With the switch on, only groups whose quote entity is
 * msbd_pricetax_expenses may be copied, and with it off those groups may not. The checks run
 * inside a trace span.
 */
package kd.scmc.pmp.formplugin.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.business.helper.PurPriceHelper;

public class PurQuoteSchemeGroupListPlugin extends AbstractListPlugin {
        private static final Log log = LogFactory.getLog(PurQuoteSchemeGroupListPlugin.class);


        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            // 创建追踪span
            TraceSpan span = Tracer.create(PurQuoteSchemeGroupListPlugin.class.getSimpleName(),
                    "beforeDoOperation: " + args.getSource());
            // Try-with-resources closes the span on every exit, including the early return.
            try (TraceSpan ignored = span) {
                if (args.getSource() instanceof FormOperate) {
                    FormOperate formOperate = (FormOperate) args.getSource();
                    String operateKey = formOperate.getOperateKey();
                    // 复制校验选中参数
                    if ("copy".equals(operateKey)) {
                        BillList billList = (BillList) this.getControl("billlistap");
                        // 选中多行时校验
                        if (billList.getSelectedRows() != null && billList.getSelectedRows().size() > 1) {
                            // 选中行主键不一致时不支持复制
                            Object firstPrimaryKey = billList.getSelectedRows().get(0).getPrimaryKeyValue();
                            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                            for (int i = 1; i < listSelectedRows.size(); i++) {
                                if (!firstPrimaryKey.equals(listSelectedRows.get(i).getPrimaryKeyValue())) {
                                    args.setCancel(true);
                                    this.getView()
                                            .showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                                                    "PurQuoteStrategyListPlugin_0", "scmc-pm-formplugin",
                                                    new Object[] {}));
                                    return;
                                }
                            }
                        }
                        // 获取列表选中行
                        ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                        DynamicObject currRowData = BusinessDataServiceHelper.loadSingle(
                                listSelectedRow.getPrimaryKeyValue(),
                                "msbd_quoteschemegroup",
                                "quoteentity");

                        // 判断是否启用价格模型
                        if (PurPriceHelper.isNewMode() && !isDimensionMode4calStrategy(currRowData)) {
                            // 启用价格模型时，报价实体不是价税费用，不可操作
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString(
                                            "请先禁用供应链参数“采购价格启用价格模型”。",
                                            "PurQuoteCopyParamValidator_0",
                                            "scmc-pm-formplugin",
                                            new Object[]{}));
                            args.setCancel(true);
                        } else if (!PurPriceHelper.isNewMode() && isDimensionMode4calStrategy(currRowData)) {
                            // 未启用价格模型时，报价实体是价税费用，不可操作
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString(
                                            "请先启用供应链参数“采购价格启用价格模型”。",
                                            "PurQuoteCopyParamValidator_1",
                                            "scmc-pm-formplugin",
                                            new Object[]{}));
                            args.setCancel(true);
                        }
                    }
                }

            }
            // This runs only when the checks did not return early; the mixed-selection path
            // returns before reaching it.
            super.beforeDoOperation(args);
        }


        /**
         * 判断报价实体是否为价税费用（msbd_pricetax_expenses）
         * @param calStrategy 报价方案组数据
         * @return 是价税费用时返回true
         */
        private boolean isDimensionMode4calStrategy(DynamicObject calStrategy) {
            // Compares the referenced entity's "id" value with msbd_pricetax_expenses; a null
            // quoteentity counts as not price-tax, and calStrategy itself must be non-null.
            if (calStrategy.getDynamicObject("quoteentity") != null &&
                    "msbd_pricetax_expenses".equals(calStrategy.getDynamicObject("quoteentity").getString("id"))) {
                return true;
            }
            return false;
        }

}
