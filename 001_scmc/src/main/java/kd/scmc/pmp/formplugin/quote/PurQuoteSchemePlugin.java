/*
 * Form behaviour for a single purchase quote scheme: a new record is filled according to
 * PurPriceHelper.isNewMode(). A copy is cancelled with a tip when the record's mode, read from its
 * quoteentity, disagrees with that parameter.
 */
package kd.scmc.pmp.formplugin.quote;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.business.helper.PurPriceHelper;

public class PurQuoteSchemePlugin extends AbstractBasePlugIn {

    /**
     * 设置默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // In price-model mode the quote entity is set to msbd_pricetax_expenses, the value
        // isDimensionMode looks for. Otherwise the price dimension numbered XSJGWD001 is loaded
        // and quoteentity is cleared.
        if (PurPriceHelper.isNewMode()) {
            this.getModel().setValue("quoteentity", "msbd_pricetax_expenses");
            this.getModel().setValue("isnewmode", Boolean.TRUE);
        } else {
            DynamicObject matDimensionObj =
                BusinessDataServiceHelper.loadSingle("msbd_pricedimension", new QFilter[] {new QFilter("number", "=", "XSJGWD001")});
            this.getModel().setValue("pricedimension", matDimensionObj);
            this.getModel().setValue("quoteentity", null);
            this.getModel().setValue("isnewmode", Boolean.FALSE);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast without a type check, so every operation reaching this method must be
        // an AbstractOperate.
        AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("copy".equals(operateKey)) {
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
        // 当前复制的数据是否为多维度模式数据
        if (this.getModel().getValue("quoteentity") != null && "msbd_pricetax_expenses"
            .equals(((DynamicObject)this.getModel().getValue("quoteentity")).getString("number"))) {
            return true;
        }
        return false;
    }
}
