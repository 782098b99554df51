// Stand-in for the host platform's event before a list makes its data provider (kd.bos): a plug-in may give its own.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private ListDataProvider listDataProvider;

	public BeforeCreateListDataProviderArgs(Object source) {
		super(source);
	}

	public ListDataProvider getListDataProvider() {
		return listDataProvider;
	}

	public void setListDataProvider(ListDataProvider listDataProvider) {
		this.listDataProvider = listDataProvider;
	}
}
