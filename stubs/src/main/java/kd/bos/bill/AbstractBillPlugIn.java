// Stand-in for the host platform's bill form plug-in base (kd.bos): a bill plug-in hears the item clicks of the bill's
// main toolbar (tbmain).
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("tbmain");
	}
}
