/*
 * Narrows the business type picker of a formula dialog to the business types linked to the chosen
 * bill types. Only the biztype field is hooked. Its picker is refused with a tip when no billtype
 * is selected.
 */
package kd.scmc.pm.report.bcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;

/**
 * @description 平台BCM取数公式的动态表单插件
 *
 */
public class PurOrderBcmFormulaPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizType = (BasedataEdit) this.getControl("biztype");
        bizType.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            case "biztype":
                MulBasedataDynamicObjectCollection billTypes = (MulBasedataDynamicObjectCollection) this.getModel().getValue("billtype");
                if (billTypes != null && billTypes.size() > 0) {
                    List<Long> bizTypes = new ArrayList<>();
                    for (DynamicObject billType : billTypes) {
                        DynamicObject billTypeObj = billType.getDynamicObject("fbasedataid");
                        // For each selected bill type, BizTypeHelper is asked for the business
                        // type ids under pm_purorderbill and pm_billtypeparameter; the ids from
                        // all bill types are pooled, duplicates included.
                        List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes("pm_purorderbill", (Long) billTypeObj.getPkValue(),
                                "pm_billtypeparameter");
                        if (bizTypeIds != null) {
                            bizTypes.addAll(bizTypeIds);
                        }
                    }
                    if (bizTypes != null && !bizTypes.isEmpty()) {
                        QFilter qFilter =
                                new QFilter("id", "in", bizTypes);
                        // Appended to the list's existing filters rather than replacing them.
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    } else {
                        // When no business type is found, the list is limited to id 0 instead of
                        // showing every type, and this replaces the existing filters.
                        QFilter qFilter = new QFilter("id", "=", 0);
                        List<QFilter> qfList = Collections.singletonList(qFilter);
                        showParameter.getListFilterParameter().setQFilters(qfList);
                    }
                } else {
                    // Cancelling keeps the picker from opening until a bill type is chosen.
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择单据类型。", "PurOrderBcmFormulaPlugin_0", "scmc-pm-report", new Object[0]));
                }
                break;
            default:
        }
    }
}
