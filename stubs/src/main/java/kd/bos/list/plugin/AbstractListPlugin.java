// Stand-in for the host platform's list plug-in base (kd.bos): the events of a bill list.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Event hooks of a bill list, each with an empty body that a list plug-in overrides for the events
 * it handles.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

	public void setFilter(SetFilterEvent e) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}
}
