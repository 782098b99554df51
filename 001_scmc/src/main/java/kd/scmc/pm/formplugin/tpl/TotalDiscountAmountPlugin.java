/*
 * Runs a small dialog for entering a total discount amount. The caller's currency is copied into
 * the form. Pressing the OK button validates the amount and, only if it passes, returns it to the
 * parent view and closes the dialog.
 */
package kd.scmc.pm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 总折扣额录入界面插件
 */
public class TotalDiscountAmountPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";

    /**
     * 新增事件  设置默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller passes the currency in the custom parameter "currency"; it is written to the
        // field as read.
        Object currencyId = getView().getFormShowParameter().getCustomParam("currency");
        getModel().setValue("currency", currencyId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (BTNOK.equals(operateKey)) {
            // 校验是否符合
            if (isCheckAmtRules()) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("discountamount", this.getModel().getValue("discountamount"));
                getView().returnDataToParent(resultMap);
                getView().close();
            }
        }
    }

    /**
     * Accepts only amounts above 0 and at most 9999999999999. Null or zero triggers the first tip.
     * A negative amount such as −5, or a larger one such as 10000000000000, triggers the range
     * tip.
     */
    public boolean isCheckAmtRules() {
        BigDecimal discountAmt = (BigDecimal) this.getModel().getValue("discountamount");
        if (discountAmt == null || discountAmt.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u603b\u6298\u6263\u989d\u3002",
                    "TotalDiscountAmountPlugin_0", "scmc-pm-formplugin", new Object[0]));
            return false;
        }
        if (discountAmt.compareTo(BigDecimal.ZERO) < 0 || discountAmt.compareTo(new BigDecimal("9999999999999")) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u201c\u603b\u6298\u6263\u989d\u201d\u7684\u503c\u8d85\u51fa\u9650\u5b9a\u8303\u56f4[0,9999999999999]\u3002",
                    "TotalDiscountAmountPlugin_1", "scmc-pm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
