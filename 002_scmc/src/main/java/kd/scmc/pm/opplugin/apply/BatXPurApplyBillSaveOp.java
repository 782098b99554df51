/*
 * Adds the checks run when a purchase apply bill is saved. Before validation it declares the
 * header and entry fields that must be loaded for each bill, then attaches three validators that
 * run against those loaded bills.
 */
package kd.scmc.pm.opplugin.apply;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.validation.apply.BatXPurApplyBillIsZeroValidator;
import kd.scmc.pm.validation.apply.BatXPurApplyBillSrcBillValidator;
import kd.scmc.pm.validation.apply.BatXPurApplyBillUniqueValidator;

/* 
 * 类描述：采购申请单保存操作事件插件
*/
public class BatXPurApplyBillSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(BatXPurApplyBillSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the fields declared here are added to what the operation loads, and the validators
        // registered below read these fields from the bills.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("afterqty");
        e.getFieldKeys().add("afterbaseqty");
        e.getFieldKeys().add("xsbillid");
        e.getFieldKeys().add("xsbillentryid");
        e.getFieldKeys().add("changestatus");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("material");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // These are the same three validators in the same order as the submit plug-in, so save and
        // submit apply the same checks.
        e.addValidator(new BatXPurApplyBillUniqueValidator());
        e.addValidator(new BatXPurApplyBillIsZeroValidator());
        e.addValidator(new BatXPurApplyBillSrcBillValidator());
    }

}
