// Stand-in for the host platform's list view (kd.bos): the list of a bill form's bills, with the plug-ins the app
// registry lists for it (list.<bill form id>.plugins). Its rows are the bills that pass the filters its plug-ins set
// (setFilter, given the filter of the list's main organisations: the current organisation unless the list was opened
// for others or the user chose others) and the main organisation filter, read by the data provider a plug-in gives
// (beforeCreateListDataProvider) or the host's; a hyperlink click on a row reaches the plug-ins'
// billListHyperLinkClick. The list's toolbar (toolbarap) reaches the plug-ins' itemClick. The rows a test selects
// are the bill list's selected rows, which the list's operations hear of: an operation of the entity (delete and the
// others) works on the bills selected. The list's own filter applies too.
// Its common filter has the columns the registry names (filtercolumns.<bill form id>=<fields>): the plug-ins set them
// up when the list opens (filterContainerInit) and hear a search by the filter (filterContainerSearchClick).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Registry;
import kd.bos.host.DataStore;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

	public static final String BILL_LIST = "billlistap";
	public static final String TOOLBAR = "toolbarap";

	private List<Long> mainOrgs = new ArrayList<>(List.of(RequestContext.get().getOrgId()));
	private final List<FilterColumn> filterColumns = new ArrayList<>();

	public ListView(ListShowParameter parameter, FormView parent) {
		super(parameter, parent, parameter.getBillFormId(), "list." + parameter.getBillFormId() + ".plugins");
		if (parameter.getUseOrgIds() != null) {
			mainOrgs = new ArrayList<>(parameter.getUseOrgIds());
		}
	}

	public String getBillFormId() {
		return ((ListShowParameter) parameter).getBillFormId();
	}

	@Override
	protected Control createControl(String key) {
		if (TOOLBAR.equals(key)) {
			return new Toolbar(key, this);
		}
		return BILL_LIST.equals(key) ? new BillList(key, this, getBillFormId()) : super.createControl(key);
	}

	@Override
	protected void start() {
		plugins.forEach(IFormPlugin::initialize);
		plugins.forEach(plugin -> plugin.registerListener(new java.util.EventObject(this)));
		Toolbar toolbar = getControl(TOOLBAR);
		plugins.forEach(plugin -> toolbar.addItemClickListener((ItemClickListener) plugin));
		Registry.list("filtercolumns." + getBillFormId()).forEach(field -> filterColumns.add(new FilterColumn(field)));
		FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
		plugins.forEach(plugin -> ((AbstractListPlugin) plugin).filterContainerInit(args));
	}

	/** The columns of the list's common filter, as the plug-ins set them up. */
	public List<FilterColumn> getFilterColumns() {
		return filterColumns;
	}

	/** Searches the list by its filter: the plug-ins hear of it; the rows it then shows. */
	public List<DynamicObject> search() {
		FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs();
		plugins.forEach(plugin -> ((AbstractListPlugin) plugin).filterContainerSearchClick(args));
		return getRows();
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
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(getControl(BILL_LIST));
		for (IFormPlugin plugin : plugins) {
			((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
		}
		ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider()
				: args.getListDataProvider();
		provider.setQuery(getBillFormId(), filters);
		return provider.getData(0, Integer.MAX_VALUE);
	}

	/** Selects a bill, or a row of its entry, on the list. */
	public void select(Object pk, Object entryPk) {
		ListSelectedRow row = new ListSelectedRow(pk);
		row.setEntryPrimaryKeyValue(entryPk);
		getSelectedRows().add(row);
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		return ((BillList) getControl(BILL_LIST)).getSelectedRows();
	}

	/** The rows selected in the list. */
	@Override
	protected ListSelectedRowCollection listSelectedData() {
		return getSelectedRows();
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
