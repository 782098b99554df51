/*
 * Operation plugin that registers the supplier quote parameter validator for the operation and
 * adds the isnewmode field to the keys loaded on the bills it processes.
 */
package kd.scmc.pmp.opplugin.quote;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.pmp.validation.quote.PurQuoteScmcParamValidator;

/**
 * 描述：供应商报价单参数校验插件
 */
public class PurQuoteScmcParamCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PurQuoteScmcParamValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only listed field keys are guaranteed on the bills the operation receives, so isnewmode
        // is requested here rather than read ad hoc later.
        e.getFieldKeys().add("isnewmode");
    }

}
