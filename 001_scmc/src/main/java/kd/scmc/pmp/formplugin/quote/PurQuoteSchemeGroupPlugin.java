/*
 * Ties the quote scheme group edit form to the price-model switch. When PurPriceHelper.isNewMode
 * is on, new records get quoteentity preset to msbd_pricetax_expenses. A copy is cancelled with a
 * tip when the form's quote entity does not match the switch state. This mirrors the list plugin's
 * copy check but reads the current model instead of loading the record.
 */
package kd.scmc.pmp.formplugin.quote;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scmc.pm.business.helper.PurPriceHelper;

public class PurQuoteSchemeGroupPlugin extends AbstractBasePlugIn{


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean isNewMode = PurPriceHelper.isNewMode();
        if (isNewMode) {
            // In old mode the field keeps whatever value the new record was created with.
            this.getModel().setValue("quoteentity", "msbd_pricetax_expenses");
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("copy".equals(operateKey)) {
            // New mode with a non-price-tax entity and old mode with a price-tax entity are
            // rejected; the other two combinations continue with the copy.
            if (PurPriceHelper.isNewMode() && !isDimensionMode()) {
                // 启用价格模型时，报价实体不是价税费用，不可操作
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先禁用供应链参数“采购价格启用价格模型”。",
                        "PurQuoteCopyParamValidator_0",
                        "scmc-pm-formplugin",
                        new Object[]{}));
                args.setCancel(true);
            } else if (!PurPriceHelper.isNewMode() && isDimensionMode()){
                // 未启用价格模型时，报价实体是价税费用，不可操作
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先启用供应链参数“采购价格启用价格模型”。",
                "PurQuoteCopyParamValidator_1",
                        "scmc-pm-formplugin",
                        new Object[]{}));
                args.setCancel(true);
            }
        }
    }


    /**
     * Matches the referenced record's "number" field against msbd_pricetax_expenses; an empty
     * quoteentity returns false.
     */
    private boolean isDimensionMode() {
        if (this.getModel().getValue("quoteentity") != null &&
                "msbd_pricetax_expenses".equals(((DynamicObject) this.getModel().getValue("quoteentity")).getString("number"))) {
            return true;
        }
        return false;
    }

}
