/*
 * Keeps the chosen parent group when a new group is started from this form. Before any operation
 * it stores the current parent's primary key in the page cache, and after a "new" operation it
 * writes that key back into the fresh record's parent field, so the page cache carries the value
 * across the new record.
 */
package kd.scmc.pmp.formplugin.price;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class SalePriceGroupPlugin extends AbstractBasePlugIn {

    private static String PARENT = "parent";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        DynamicObject parent = (DynamicObject)this.getModel().getValue(PARENT);
        if(parent != null) {
            // This runs on every operation while a parent is set; when parent is empty, the
            // previously cached key is removed.
            this.getPageCache().put(PARENT, parent.getPkValue().toString());
        } else {
            this.getPageCache().remove(PARENT);
        }
        
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if("new".equals(e.getOperateKey())) {
            String parent = this.getPageCache().get(PARENT);
            if(parent != null) {
                this.getModel().setValue(PARENT, parent);
            }
        }
    }
}
