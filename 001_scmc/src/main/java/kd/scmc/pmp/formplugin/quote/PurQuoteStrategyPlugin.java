/*
 * Form behaviour for a single purchase quote strategy: a new record's isnewmode is set from
 * PurPriceHelper.isNewMode(). A copy is cancelled with a tip when the record's isnewmode disagrees
 * with that parameter.
 */
package kd.scmc.pmp.formplugin.quote;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scmc.pm.business.helper.PurPriceHelper;

public class PurQuoteStrategyPlugin extends AbstractBasePlugIn {

    /**
     * 设置默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (PurPriceHelper.isNewMode()) {
            this.getModel().setValue("isnewmode", Boolean.TRUE);
        } else {
            this.getModel().setValue("isnewmode", Boolean.FALSE);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The source is cast without a type check, so every operation reaching this method must be
        // an AbstractOperate.
        AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("copy".equals(operateKey)) {
            // For example, the parameter on with isnewmode false cancels with the disable tip, and
            // the parameter off with isnewmode true cancels with the enable tip.
            if (PurPriceHelper.isNewMode() && !isDimensionMode()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先禁用供应链参数“采购价格启用价格模型”。", "PurQuoteCopyParamValidator_0",
                    "scmc-pm-formplugin"));
                args.setCancel(true);
            } else if (!PurPriceHelper.isNewMode() && isDimensionMode()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先启用供应链参数“采购价格启用价格模型”。", "PurQuoteCopyParamValidator_1",
                    "scmc-pm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    private boolean isDimensionMode() {
        // Boolean.TRUE.equals treats a null or unset value as false.
        if (Boolean.TRUE.equals(this.getModel().getValue("isnewmode"))) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

}
