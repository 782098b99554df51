// Stand-in for the host platform's list view (kd.bos): the list of a bill form's bills, with the plug-ins the app
// registry lists for it (list.<bill form id>.plugins). Its rows are the bills that pass the filters its plug-ins set
// (setFilter, given the filter of the list's main organisations: the current organisation unless the user chose
// others), its own filter and the main organisation filter; a hyperlink click on a row reaches the plug-ins'
// billListHyperLinkClick, and an operation (delete and the others of the entity) works on the rows selected in its
// bill list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView {

	public static final String BILL_LIST = "billlistap";

	private List<Long> mainOrgs = new ArrayList<>(List.of(RequestContext.get().getOrgId()));

	public ListView(ListShowParameter parameter, FormView parent) {
		super(parameter, parent, parameter.getBillFormId(), "list." + parameter.getBillFormId() + ".plugins");
	}

	public String getBillFormId() {
		return ((ListShowParameter) parameter).getBillFormId();
	}

	@Override
	protected Control createControl(String key) {
		return BILL_LIST.equals(key) ? new BillList(key, this, getBillFormId()) : super.createControl(key);
	}

	@Override
	protected void start() {
		plugins.forEach(IFormPlugin::initialize);
		plugins.forEach(plugin -> plugin.registerListener(new java.util.EventObject(this)));
	}

	/** Chooses the main organisations whose bills the list shows. */
	public void setMainOrgs(List<Long> orgs) {
		mainOrgs = new ArrayList<>(orgs);
	}

	/** The bills the list shows: those of its main organisations that pass its filters and its plug-ins' filters. */
	public List<DynamicObject> getRows() {
		List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
		if (((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
			filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
		}
		QFilter mainOrgFilter = new QFilter("org", "in", mainOrgs);
		SetFilterEvent event = new SetFilterEvent(getControl(BILL_LIST), filters, mainOrgFilter);
		for (IFormPlugin plugin : plugins) {
			((AbstractListPlugin) plugin).setFilter(event);
		}
		filters.add(mainOrgFilter);
		return List.of(BusinessDataServiceHelper.load(getBillFormId(), "*", filters.toArray(new QFilter[0])));
	}

	/** The rows selected in the list. */
	@Override
	protected ListSelectedRowCollection listSelectedData() {
		return ((BillList) getControl(BILL_LIST)).getSelectedRows();
	}

	/** The bills an entity operation of the list works on: the selected bills. */
	@Override
	protected DynamicObject[] operatedBills() {
		return listSelectedData().stream().map(row -> DataStore.find(getBillFormId(), row.getPrimaryKeyValue()))
				.filter(Objects::nonNull).toArray(DynamicObject[]::new);
	}

	/** Clicks a field's hyperlink on a list row of the bill (and its entry row); the row takes the focus. */
	public HyperLinkClickArgs clickHyperLink(String fieldName, Object pk, Object entryPk) {
		((BillList) getControl(BILL_LIST)).setFocusRowPkId(pk);
		ListSelectedRow row = new ListSelectedRow(pk);
		row.setEntryPrimaryKeyValue(entryPk);
		HyperLinkClickArgs args = new HyperLinkClickArgs(
				new BillListHyperLinkClickEvent(getControl(BILL_LIST), fieldName, 0, row));
		for (IFormPlugin plugin : plugins) {
			((AbstractListPlugin) plugin).billListHyperLinkClick(args);
		}
		return args;
	}
}
