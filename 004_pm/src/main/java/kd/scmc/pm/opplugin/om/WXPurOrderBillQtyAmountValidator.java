/*
 * Validates quantities and amounts on change bills whose model type is not "B", adding one message
 * for each failing row. On each material row, the receive upper quantity must not fall below
 * either the joined quantity or the joined payable-price quantity. A BOM is required when the
 * transaction type demands one and the row's line type has the storage flag. On each payment row,
 * the payable amount must not fall below the joined pay amount.
 */
package kd.scmc.pm.opplugin.om;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

public class WXPurOrderBillQtyAmountValidator extends AbstractValidator {

    public void validate(){
        //校验
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String modelType = bill.getString("modeltype");
            if(!"B".equals(modelType)) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                // The check runs once per bill, because the transaction type is a header field
                // that applies to every row.
                boolean bOMMust = WXPurOrderHelper.checkBOMMustInput(bill.getLong("transactiontype"));
                if(entrys!=null&&entrys.size()>0){
                    for(DynamicObject entry : entrys) {
                        BigDecimal receiveQtyUp = entry.getBigDecimal("receiveqtyup");
                        BigDecimal joinQty = entry.getBigDecimal("joinqty");
                        BigDecimal joinPayablePriceQty = entry.getBigDecimal("joinpayablepriceqty");
                        int seq = entry.getInt("seq");
                        // A null upper quantity skips both comparisons, and a value equal to the
                        // joined quantity passes.
                        if ((receiveQtyUp != null && receiveQtyUp.compareTo(joinQty) < 0)
                                ||(receiveQtyUp != null && receiveQtyUp.compareTo(joinPayablePriceQty) < 0)){
                            addMessage(data,String.format(ResManager.loadKDString("物料明细第%1$s行订单变更后的数量必须大于订单的已执行数量。", "WXPurOrderBillQtyAmountValidator_0", "scmc-mm-om", new Object[0]),seq));
                        }
                        DynamicObject linetype = entry.getDynamicObject("linetype");
                        // The line type's storage flag is read only when a BOM is required,
                        // because && stops at a false bOMMust.
                        if(bOMMust && linetype.getBoolean("storage")) {
                            Object bomId = entry.get("bomid");
                            // A BOM id stored as 0 is treated the same as no BOM.
                            if(bomId == null || "0".equals(bomId.toString())) {
                                addMessage(data,String.format(ResManager.loadKDString("请填写第%s行“BOM”。", "WXPurOrderBillQtyAmountValidator_1", "scmc-mm-om", new Object[0]),seq));
                            }
                        }
                    }
                }

                DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
                if(payEntrys!=null&&payEntrys.size()>0){
                    for(DynamicObject payEntry : payEntrys){
                        BigDecimal payAmount=payEntry.getBigDecimal("payamount");
                        BigDecimal joinPayAmount=payEntry.getBigDecimal("joinpayamount");
                        int paySeq=payEntry.getInt("seq");
                        // A null payable amount skips the row, and an equal amount passes.
                        if(payAmount!=null&&payAmount.compareTo(joinPayAmount)<0){
                            addMessage(data,String.format(ResManager.loadKDString("物料明细第%1$s行订单变更后的应付金额必须大于订单的已执行金额。", "WXPurOrderBillQtyAmountValidator_2", "scmc-mm-om", new Object[0]),paySeq));
                        }
                    }
                }
            }
        }
    }
}
