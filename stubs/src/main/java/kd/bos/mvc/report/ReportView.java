// Part of the host platform stand-in (kd.bos): the headless report view, a form of filter fields (the plug-ins of
// form.<form id>.plugins) over its report list "reportlistap". query() does the host's search: the filter is the
// model's values (a reference gives its record, a multi-select reference the collection of its records, an empty
// one null), with the items of the filter the report was opened with over them; the plug-ins verify it (one false
// stops the query) and hear beforeQuery; the report's data plug-in (report.<form id>.data) gives the rows and the
// columns; the list's rows hold the row values, a column the registry declares a reference
// (field.<form id>.reportlistap.<column> or field.*.<column>) holding the record; the plug-ins hear packageData
// for each cell, processRowData and afterQuery. clickHyperLink is a click on a linked cell of the list.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Registry;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

	public static final String REPORT_LIST = "reportlistap";

	public ReportView(FormShowParameter parameter, FormView parent) {
		super(parameter, parent, parameter.getFormId(), "form." + parameter.getFormId() + ".plugins");
	}

	/** Opens the report form of this id. */
	public static ReportView open(String formId) {
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId(formId);
		return (ReportView) FormView.open(parameter);
	}

	@Override
	protected Control createControl(String key) {
		return REPORT_LIST.equals(key) ? new ReportList(key, this) : super.createControl(key);
	}

	public ReportList getReportList() {
		return getControl(REPORT_LIST);
	}

	/** The rows the report list shows after the last query. */
	public List<DynamicObject> getRows() {
		ReportList list = getReportList();
		List<DynamicObject> rows = new ArrayList<>();
		for (int i = 0; i < list.getReportModel().getRowCount(); i++) {
			rows.add(list.getReportModel().getRowData(i));
		}
		return rows;
	}

	/** Searches, as the host's search button: false where a plug-in refused the filter. */
	public boolean query() {
		ReportQueryParam queryParam = new ReportQueryParam();
		ReportQueryParam shown = parameter instanceof ReportShowParameter
				? ((ReportShowParameter) parameter).getReportQueryParam() : null;
		if (shown != null) {
			queryParam.getCustomParam().putAll(shown.getCustomParam());
		}
		FilterInfo filter = queryParam.getFilter();
		DynamicObject data = model.getDataEntity();
		for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
			filter.addFilterItem(property.getName(), filterValue(data.get(property.getName())));
		}
		if (shown != null) {
			filter.getFilterItems().putAll(shown.getFilter().getFilterItems());
		}
		for (AbstractReportFormPlugin plugin : reportPlugins()) {
			if (!plugin.verifyQuery(queryParam)) {
				return false;
			}
		}
		reportPlugins().forEach(plugin -> plugin.beforeQuery(queryParam));
		AbstractReportListDataPlugin dataPlugin = Registry.create(Registry.get("report." + getFormId() + ".data"));
		dataPlugin.setFormId(getFormId());
		dataPlugin.setQueryParam(queryParam);
		try {
			DataSet result = dataPlugin.query(queryParam, null);
			List<AbstractReportColumn> columns = new ArrayList<>();
			for (String field : result.getRowMeta().getFieldNames()) {
				columns.add(ReportColumn.of(field));
			}
			getReportList().setColumns(dataPlugin.getColumns(columns));
			show(result, queryParam);
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	/** A filter value of a field: the records of a multi-select reference, null where none is selected. */
	private static Object filterValue(Object value) {
		if (!(value instanceof MulBasedataDynamicObjectCollection)) {
			return value;
		}
		MulBasedataDynamicObjectCollection selection = (MulBasedataDynamicObjectCollection) value;
		if (selection.isEmpty()) {
			return null;
		}
		DynamicObjectCollection records = new DynamicObjectCollection(
				selection.get(0).getDynamicObject("fbasedataid").getDynamicObjectType());
		selection.forEach(row -> records.add(row.getDynamicObject("fbasedataid")));
		return records;
	}

	private void show(DataSet result, ReportQueryParam queryParam) {
		RowMeta meta = result.getRowMeta();
		DynamicObjectType rowType = new DynamicObjectType(getFormId() + "." + REPORT_LIST);
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		for (Row values : result) {
			DynamicObject row = new DynamicObject(rowType);
			for (int i = 0; i < meta.getFieldCount(); i++) {
				row.set(meta.getField(i).getName(), cellValue(meta.getField(i).getName(), values.get(i)));
			}
			rows.add(row);
		}
		getReportList().setRows(rows);
		for (DynamicObject row : rows) {
			for (String field : meta.getFieldNames()) {
				PackageDataEvent event = new PackageDataEvent(getReportList(), row, field);
				reportPlugins().forEach(plugin -> plugin.packageData(event));
			}
		}
		reportPlugins().forEach(plugin -> plugin.processRowData(REPORT_LIST, rows, queryParam));
		reportPlugins().forEach(plugin -> plugin.afterQuery(queryParam));
	}

	private Object cellValue(String field, Object value) {
		String key = field.toLowerCase(java.util.Locale.ROOT);
		String baseEntity = Registry.get("field." + getFormId() + "." + REPORT_LIST + "." + key);
		baseEntity = baseEntity != null ? baseEntity : Registry.get("field.*." + key);
		if (baseEntity != null && value instanceof Number) {
			return DataStore.find(baseEntity, ((Number) value).longValue());
		}
		return value;
	}

	/** A click on the linked cell of the field in the row: the list's hyperlink listeners hear it. */
	public void clickHyperLink(String fieldName, int rowIndex) {
		ReportList list = getReportList();
		for (HyperLinkClickListener listener : list.getHyperLinkClickListeners()) {
			listener.hyperLinkClick(new HyperLinkClickEvent(list, fieldName, rowIndex));
		}
	}

	private List<AbstractReportFormPlugin> reportPlugins() {
		List<AbstractReportFormPlugin> reportPlugins = new ArrayList<>();
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof AbstractReportFormPlugin) {
				reportPlugins.add((AbstractReportFormPlugin) plugin);
			}
		}
		return reportPlugins;
	}
}
