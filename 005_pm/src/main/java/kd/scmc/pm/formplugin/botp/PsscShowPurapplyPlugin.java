/*
 * After data binding, hides the title panel, the entry toolbar and the total amount. It then
 * deletes every billentry row whose id differs from the entryid custom parameter and refreshes the
 * grid, so the form shows a single requested entry. If entryid is absent, equals never matches and
 * every row is removed.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PsscShowPurapplyPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE, "titlepanelflex");
        getView().setVisible(Boolean.FALSE, "tbmainentry");
        getView().setVisible(Boolean.FALSE, "totalallamount");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entryid = (String)customParams.get("entryid");
        DynamicObjectCollection materialentry = this.getModel().getEntryEntity("billentry");
        materialentry.removeIf(enty-> !enty.getString("id").equals(entryid));
        getView().updateView("billentry");
    }
}
