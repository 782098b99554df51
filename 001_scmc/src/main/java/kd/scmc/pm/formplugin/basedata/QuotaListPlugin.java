/*
 * Adds one toolbar action to a list view: clicking the "tblassign" item opens the quota assignment
 * records in a new main tab. The click only reaches itemClick because registerListener subscribes
 * to that key first.
 */
package kd.scmc.pm.formplugin.basedata;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 配额政策列表界面插件
 */
public class QuotaListPlugin extends AbstractListPlugin {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tblassign");
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            case "tblassign":
                // The form id "bos_list" shows the platform's standard list page, while
                // setBillFormId picks whose records it lists, here "pm_quotaassign".
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.setBillFormId("pm_quotaassign");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }
    
}
