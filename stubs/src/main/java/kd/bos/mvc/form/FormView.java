// Stand-in for the host platform's form view (kd.bos): the headless form host. Opening a form creates the plug-ins
// that the app registry lists for it (form.<form id>.plugins) and raises the host's events in order: preOpenForm
// (a plug-in can cancel the opening: the view then only shows the cancel message and is closed), initialize,
// registerListener, afterCreateNewData (a new bill) or afterLoadData (a stored bill, BillShowParameter with a pk),
// beforeBindData, afterBindData, then the entry grids' and bill lists' binding. A test then works the form as a user
// would: it writes values through the model, invokes operations, clicks controls, toolbar items and rows, looks up
// reference fields, answers confirmations and opens and closes the forms the view showed; what the view shows
// (notifications, confirmations, forms, enabled and visible states) is kept where the test can read it. A control is
// found by key: the app registry names the toolbars, buttons, labels and bill lists (control.<key>=Toolbar, Button,
// Label or BillList; a form's bill list lists the entity of billlist.<form id>.<key>), an entry's key is its grid, a
// multi-select reference field's (type.*.<key>=mulbasedata) or a drop-down list's its editor, any other key a field
// editor. A form that the registry gives report data (report.<form id>.data) opens as a report view.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.FormModel;
import kd.bos.host.ImportedReference;
import kd.bos.host.Operations;
import kd.bos.host.Registry;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

public class FormView implements IFormView {

	private static final List<String> ENTITY_OPERATIONS = List.of("save", "submit", "unsubmit", "audit", "unaudit",
			"delete");

	/** A confirmation the view shows until a test answers it. */
	public static final class Confirm {
		public final String message;
		public final ConfirmCallBackListener callBack;
		public final String customValue;

		Confirm(String message, ConfirmCallBackListener callBack, String customValue) {
			this.message = message;
			this.callBack = callBack;
			this.customValue = customValue;
		}
	}

	protected final FormShowParameter parameter;
	protected final List<IFormPlugin> plugins = new ArrayList<>();
	protected final FormModel model;
	private final FormView parent;
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, String> cache = new HashMap<>();
	private final IPageCache pageCache = new IPageCache() {
		@Override
		public String get(String key) {
			return cache.get(key);
		}

		@Override
		public void put(String key, String value) {
			cache.put(key, value);
		}

		@Override
		public void remove(String key) {
			cache.remove(key);
		}
	};
	private final ClientViewProxy clientViewProxy = new ClientViewProxy();
	private final List<String> notifications = new ArrayList<>();
	private final List<Confirm> confirms = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private Object returnData;
	private boolean closed;

	protected FormView(FormShowParameter parameter, FormView parent, String entityId, String pluginKey) {
		this.parameter = parameter;
		this.parent = parent;
		this.model = new FormModel(entityId, plugins);
		for (String className : Registry.list(pluginKey)) {
			IFormPlugin plugin = Registry.create(className);
			plugin.setView(this);
			plugins.add(plugin);
		}
	}

	/** Opens the form: a list for a ListShowParameter, else the form the parameter names. */
	public static FormView open(FormShowParameter parameter) {
		return open(parameter, null);
	}

	/** Opens a new bill or a dynamic form of this id. */
	public static FormView open(String formId) {
		FormShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		return open(parameter);
	}

	private static FormView open(FormShowParameter parameter, FormView parent) {
		FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
				: Registry.get("report." + parameter.getFormId() + ".data") != null
						? new ReportView(parameter, parent)
						: new FormView(parameter, parent, entityOf(parameter.getFormId()),
								"form." + parameter.getFormId() + ".plugins");
		view.start();
		return view;
	}

	/** The entity a form shows: the one the app registry names for a layout (form.<form id>.entity), else its own. */
	private static String entityOf(String formId) {
		String entity = Registry.get("form." + formId + ".entity");
		return entity == null ? formId : entity;
	}

	protected void start() {
		EventObject event = new EventObject(this);
		PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
		plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
		if (preOpen.isCancel()) {
			notifications.add(preOpen.getCancelMessage());
			closed = true;
			return;
		}
		plugins.forEach(IFormPlugin::initialize);
		plugins.forEach(plugin -> plugin.registerListener(event));
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		DynamicObject stored = pk == null ? null : DataStore.find(getEntityId(), pk);
		if (stored != null) {
			model.setDataEntity(stored);
			plugins.forEach(plugin -> plugin.afterLoadData(event));
		} else {
			model.createNewData();
			plugins.forEach(plugin -> plugin.afterCreateNewData(event));
		}
		bindData();
	}

	/** Binds the data to the view again: beforeBindData, afterBindData, then the entry grids' and lists' binding. */
	public void bindData() {
		EventObject event = new EventObject(this);
		plugins.forEach(plugin -> plugin.beforeBindData(event));
		plugins.forEach(plugin -> plugin.afterBindData(event));
		for (Control control : new ArrayList<>(controls.values())) {
			if (control instanceof BillList) {
				((BillList) control).bindData();
			}
			if (control instanceof AbstractGrid) {
				AbstractGrid grid = (AbstractGrid) control;
				DynamicObjectCollection rows = model.getEntryEntity(grid.getKey());
				RowDataEntity[] bound = new RowDataEntity[rows.size()];
				for (int i = 0; i < bound.length; i++) {
					bound[i] = new RowDataEntity(i, rows.get(i));
				}
				for (EntryGridBindDataListener listener : grid.getDataBindListeners()) {
					listener.entryGridBindData(new EntryGridBindDataEvent(grid, bound));
				}
			}
		}
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.computeIfAbsent(key.toLowerCase(Locale.ROOT), this::createControl);
	}

	protected Control createControl(String key) {
		String kind = Registry.get("control." + key);
		if ("Toolbar".equals(kind)) {
			return new Toolbar(key, this);
		} else if ("Button".equals(kind)) {
			return new Button(key, this);
		} else if ("AmountEdit".equals(kind)) {
			// an amount field whose editor the code asks for
			return new AmountEdit(key, this);
		} else if ("Label".equals(kind)) {
			return new Label(key, this);
		} else if ("BillList".equals(kind)) {
			return new BillList(key, this, Registry.get("billlist." + getFormId() + "." + key));
		}
		String fieldKind = Registry.get("type." + getEntityId() + "." + key);
		fieldKind = fieldKind != null ? fieldKind : Registry.get("type.*." + key);
		if ("mulbasedata".equals(fieldKind)) {
			return new MulBasedataEdit(key, this);
		} else if ("combo".equals(fieldKind)) {
			return new ComboEdit(key, this);
		}
		IDataEntityProperty property = model.getDataEntityType().getProperty(key);
		if (property instanceof kd.bos.entity.property.EntryProp
				|| Registry.list("entries." + getEntityId()).contains(key)
				|| Registry.get("subentry." + getEntityId() + "." + key) != null) {
			return new EntryGrid(key, this);
		}
		return new BasedataEdit(key, this);
	}

	@Override
	public String getEntityId() {
		return model.getDataEntityType().getName();
	}

	@Override
	public String getFormId() {
		return parameter.getFormId();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends FormShowParameter> T getFormShowParameter() {
		return (T) parameter;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int rowIndex, String... keys) {
		for (String key : keys) {
			enabled.put(key + "#" + rowIndex, enable);
		}
	}

	@Override
	public void setVisible(Boolean show, String... keys) {
		for (String key : keys) {
			visible.put(key, show);
		}
	}

	/** Whether the view has the control enabled; null where no plug-in has set it. */
	public Boolean isEnabled(String key) {
		return enabled.get(key);
	}

	public Boolean isEnabled(String key, int rowIndex) {
		return enabled.get(key + "#" + rowIndex);
	}

	public Boolean isVisible(String key) {
		return visible.get(key);
	}

	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void updateView(String key, int rowIndex) {
	}

	@Override
	public void showTipNotification(String message) {
		notifications.add(message);
	}

	@Override
	public void showErrorNotification(String message) {
		notifications.add(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		notifications.add(message);
	}

	@Override
	public void showMessage(String message) {
		notifications.add(message);
	}

	@Override
	public void showMessage(String message, String detail, MessageTypes type) {
		notifications.add(message + "\n" + detail);
	}

	/** The notifications and messages the view has shown, in order. */
	public List<String> getNotifications() {
		return notifications;
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options) {
		confirms.add(new Confirm(message, null, null));
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		confirms.add(new Confirm(message, callBack, null));
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
			ConfirmCallBackListener callBack) {
		confirms.add(new Confirm(message, callBack, null));
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
			ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
		confirms.add(new Confirm(message, callBack, customValue));
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
			ConfirmCallBackListener callBack) {
		confirms.add(new Confirm(message, callBack, null));
	}

	/** The confirmation shown last and not answered yet; null where there is none. */
	public Confirm getConfirm() {
		return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1);
	}

	/**
	 * Answers the confirmation shown last: its plug-in's confirmCallBack hears the answer; where its callback names
	 * no plug-in, every plug-in's does.
	 */
	public void answerConfirm(MessageBoxResult result) {
		Confirm confirm = confirms.remove(confirms.size() - 1);
		if (confirm.callBack != null && confirm.callBack.getPlugin() == null
				&& confirm.callBack.getPluginClassName() == null) {
			for (IFormPlugin each : new ArrayList<>(plugins)) {
				each.confirmCallBack(new MessageBoxClosedEvent(this, confirm.callBack.getCallBackId(), result,
						confirm.customValue));
			}
			return;
		}
		IFormPlugin plugin = confirm.callBack == null ? null
				: plugin(confirm.callBack.getPlugin(), confirm.callBack.getPluginClassName());
		if (plugin != null) {
			plugin.confirmCallBack(
					new MessageBoxClosedEvent(this, confirm.callBack.getCallBackId(), result, confirm.customValue));
		}
	}

	@Override
	public void showForm(FormShowParameter shown) {
		shownForms.add(shown);
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	/**
	 * Opens a form this view showed, as a child of this view. Its custom parameters come as the host passes them, in
	 * JSON: a set arrives as a list.
	 */
	public FormView openShownForm(int index) {
		FormShowParameter shown = shownForms.get(index);
		@SuppressWarnings({ "unchecked", "rawtypes" }) // a plug-in may have given keys that are not text
		Map<Object, Object> params = (Map) shown.getCustomParams();
		params.replaceAll((key, value) -> value instanceof Collection && !(value instanceof List)
				? new ArrayList<>((Collection<?>) value) : value);
		return open(shown, this);
	}

	@Override
	public void returnDataToParent(Object data) {
		this.returnData = data;
	}

	public Object getReturnData() {
		return returnData;
	}

	/** Closes the view; the plug-in of its close callback hears of it, with the data returned to the parent. */
	@Override
	public void close() {
		closed = true;
		CloseCallBack callBack = parameter.getCloseCallBack();
		IFormPlugin plugin = callBack == null || parent == null ? null
				: parent.plugin(callBack.getPlugin(), callBack.getPluginClassName());
		if (plugin != null) {
			plugin.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
		}
	}

	/** The plug-in itself, else this view's plug-in of the class. */
	private IFormPlugin plugin(IFormPlugin plugin, String className) {
		if (plugin != null) {
			return plugin;
		}
		return plugins.stream().filter(candidate -> candidate.getClass().getName().equals(className)).findFirst()
				.orElse(null);
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	/**
	 * Runs an operation: beforeDoOperation (a plug-in can cancel), the operation, afterDoOperation. An entity's
	 * operation (save, submit and the others the app registry lists for the entity) runs through the operation
	 * service on the form's bill, its messages shown; a form's own operation does what the registry names
	 * (formop.<form>.<key>=newentry:<entry>, the new row selected, deleteentry:<entry>, new or close), else nothing.
	 */
	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		boolean entityOperation = ENTITY_OPERATIONS.contains(operateKey)
				|| !Registry.keysUnder("op." + getEntityId() + "." + operateKey + ".").isEmpty();
		AbstractOperate operate = entityOperation ? new EntityOperate(operateKey, option, this)
				: new FormOperate(operateKey, option, this);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		before.setListSelectedData(listSelectedData());
		for (IFormPlugin plugin : new ArrayList<>(plugins)) {
			plugin.beforeDoOperation(before);
			if (before.isCancel()) {
				if (before.getCancelMessage() != null) {
					notifications.add(before.getCancelMessage());
				}
				return null;
			}
		}
		OperationResult result = null;
		if (entityOperation) {
			result = Operations.execute(operateKey, getEntityId(), operatedBills(), option);
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				notifications.add(info.getMessage());
			}
		} else {
			formOperation(operateKey, option);
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
		for (IFormPlugin plugin : new ArrayList<>(plugins)) {
			plugin.afterDoOperation(after);
		}
		return result;
	}

	/** The rows a list has selected; a form has none. */
	protected ListSelectedRowCollection listSelectedData() {
		return null;
	}

	/** The bills an entity operation works on: the form's bill. */
	protected DynamicObject[] operatedBills() {
		return new DynamicObject[] { model.getDataEntity(true) };
	}

	private void formOperation(String operateKey, OperateOption option) {
		String setting = Registry.get("formop." + getFormId() + "." + operateKey);
		if (setting == null) {
			return;
		}
		String[] kind = setting.split(":");
		if ("splitrow".equals(kind[0])) {
			splitRow(kind[1], Integer.parseInt(option.getVariableValue("splitcount", "1")));
		} else if ("newentry".equals(kind[0])) {
			AbstractGrid grid = getControl(kind[1]);
			grid.selectRows(model.createNewEntryRow(kind[1]));
		} else if ("deleteentry".equals(kind[0])) {
			AbstractGrid grid = getControl(kind[1]);
			int[] rows = grid.getSelectRows();
			for (int i = rows.length - 1; i >= 0; i--) {
				model.deleteEntryRow(kind[1], rows[i]);
			}
		} else if ("close".equals(kind[0])) {
			close();
		} else if ("new".equals(kind[0])) {
			model.createNewData();
			EventObject event = new EventObject(this);
			plugins.forEach(plugin -> plugin.afterCreateNewData(event));
			bindData();
		}
	}

	/**
	 * Splits the entry's focus row: copies of it are put right after it, and the plug-ins of the form's entry row
	 * operations (entryrowop.<form id> in the app registry) work out the quantities of the rows.
	 */
	private void splitRow(String entryKey, int count) {
		int source = model.getEntryCurrentRowIndex(entryKey);
		DynamicObjectCollection rows = model.getEntryEntity(entryKey);
		List<Integer> added = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			rows.add(source + i, (DynamicObject) OrmUtils.clone(rows.get(source), false, true));
			added.add(source + i);
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
		for (String className : Registry.list("entryrowop." + getFormId())) {
			IEntryRowOpFormPlugin plugin = Registry.create(className);
			plugin.calQtyTypeFields(new EntryRowOpArgs(this, entryKey, source, added));
		}
	}

	/**
	 * Imports bills into the form's entity, as the host's import does: the plug-ins hear initImportData with the
	 * source rows, then for each bill beforeImportData (a plug-in can cancel the bill, its message shown); the bill is
	 * made new with the row's values (a reference given as a map, by {"importprop": property, property: value} or by
	 * "id", is looked up in its base data entity; an entry given as a list of maps gets a row each), the plug-ins hear
	 * afterImportData, and the bill is saved through its save operation. The results, one for each bill, null for a
	 * bill cancelled.
	 */
	public List<OperationResult> importData(List<Map<String, Object>> sourceDataList) {
		List<OperationResult> results = new ArrayList<>();
		for (IFormPlugin plugin : plugins) {
			((AbstractFormPlugin) plugin).initImportData(new InitImportDataEventArgs(model, sourceDataList));
		}
		for (Map<String, Object> sourceData : sourceDataList) {
			BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, sourceData);
			for (IFormPlugin plugin : plugins) {
				((AbstractFormPlugin) plugin).beforeImportData(before);
			}
			if (before.isCancel()) {
				if (before.getCancelMessage() != null) {
					notifications.add(before.getCancelMessage());
				}
				results.add(null);
				continue;
			}
			model.createNewData();
			model.beginInit();
			for (Map.Entry<String, Object> value : sourceData.entrySet()) {
				if (value.getValue() instanceof List) {
					for (Object row : (List<?>) value.getValue()) {
						int index = model.createNewEntryRow(value.getKey());
						for (Map.Entry<?, ?> field : ((Map<?, ?>) row).entrySet()) {
							model.setValue((String) field.getKey(), imported(field.getValue()), index);
						}
					}
				} else {
					model.setValue(value.getKey(), imported(value.getValue()));
				}
			}
			model.endInit();
			if (before.isFireAfterImportData()) {
				for (IFormPlugin plugin : plugins) {
					((AbstractFormPlugin) plugin).afterImportData(new ImportDataEventArgs(model, sourceData));
				}
			}
			results.add(Operations.execute("save", getEntityId(), new DynamicObject[] { model.getDataEntity(true) },
					OperateOption.create()));
		}
		return results;
	}

	/** An imported reference, a map, is the id it names; the model looks the record up by the id. */
	private Object imported(Object value) {
		if (!(value instanceof Map)) {
			return value;
		}
		Map<?, ?> reference = (Map<?, ?>) value;
		Object property = reference.get("importprop");
		if (property == null) {
			return reference.get("id");
		}
		return new ImportedReference((String) property, reference.get(property));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> serviceType) {
		return IClientViewProxy.class.equals(serviceType) ? (T) clientViewProxy : null;
	}

	/** Clicks a control: its click listeners hear beforeClick, then, unless one cancels, click. */
	public void click(String key) {
		Control control = getControl(key);
		BeforeClickEvent before = new BeforeClickEvent(control);
		for (ClickListener listener : control.getClickListeners()) {
			listener.beforeClick(before);
			if (before.isCancel()) {
				return;
			}
		}
		for (ClickListener listener : control.getClickListeners()) {
			listener.click(new EventObject(control));
		}
	}

	/** Clicks a toolbar item: its listeners hear beforeItemClick, then, unless one cancels, itemClick. */
	public boolean clickItem(String toolbarKey, String itemKey, String operationKey) {
		Toolbar toolbar = getControl(toolbarKey);
		BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
		for (ItemClickListener listener : toolbar.getItemClickListeners()) {
			listener.beforeItemClick(before);
			if (before.isCancel()) {
				return false;
			}
		}
		for (ItemClickListener listener : toolbar.getItemClickListeners()) {
			listener.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey));
		}
		return true;
	}

	/** Clicks a hyperlink in a cell of an entry row: the row takes the focus, and the grid's listeners hear of it. */
	public void clickEntryHyperLink(String entryKey, String fieldName, int row) {
		EntryGrid grid = getControl(entryKey);
		grid.selectRows(row);
		for (HyperLinkClickListener listener : grid.getHyperClickListeners()) {
			listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
		}
	}

	/** Clicks an entry row: it takes the focus and is selected, and the grid's row click listeners hear of it. */
	public void clickRow(String entryKey, int row) {
		AbstractGrid grid = getControl(entryKey);
		grid.selectRows(row);
		for (RowClickEventListener listener : grid.getRowClickListeners()) {
			listener.entryRowClick(new RowClickEvent(grid, row));
		}
	}

	/** Opens a reference field's lookup: the parameter its listeners filtered it by; null where one cancelled. */
	public ListShowParameter beforeF7Select(String fieldKey, int row) {
		BasedataEdit edit = getControl(fieldKey);
		ListShowParameter lookup = new ListShowParameter();
		lookup.setFormId("bos_listf7");
		IDataEntityProperty property = fieldProperty(fieldKey, row);
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, lookup);
		for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
			listener.beforeF7Select(event);
			if (event.isCancel()) {
				return null;
			}
		}
		return lookup;
	}

	/**
	 * Looks up a reference field and selects records by id: the first goes into the row, the others into the rows
	 * after it, added where there are none; then the field's after-select listeners hear of it. False where a
	 * before-select listener cancelled the lookup.
	 */
	public boolean selectF7(String fieldKey, int row, Object... pks) {
		if (beforeF7Select(fieldKey, row) == null) {
			return false;
		}
		ListSelectedRowCollection selected = new ListSelectedRowCollection();
		for (int i = 0; i < pks.length; i++) {
			selected.add(new ListSelectedRow(pks[i]));
			if (row < 0) {
				model.setValue(fieldKey, pks[i]);
				continue;
			}
			String entry = entryOfRow(fieldKey);
			while (entry != null && model.getEntryRowCount(entry) <= row + i) {
				model.createNewEntryRow(entry);
			}
			model.setValue(fieldKey, pks[i], row + i);
		}
		BasedataEdit edit = getControl(fieldKey);
		for (AfterF7SelectListener listener : edit.getAfterF7SelectListeners()) {
			listener.afterF7Select(new AfterF7SelectEvent(edit, row, selected));
		}
		return true;
	}

	/** The row a click on the field works on: the current row of the entry whose rows have it; -1 on the header. */
	public int clickedRow(String fieldKey) {
		for (String entry : Registry.list("entries." + getEntityId())) {
			if (model.getEntryEntity(entry).getDynamicObjectType().getProperty(fieldKey) != null) {
				return model.getEntryCurrentRowIndex(entry);
			}
		}
		return -1;
	}

	private String entryOfRow(String fieldKey) {
		List<String> rowEntries = new ArrayList<>(Registry.list("entries." + getEntityId()));
		rowEntries.addAll(Registry.keysUnder("subentry." + getEntityId() + "."));
		for (String entry : rowEntries) {
			if (model.getEntryEntity(entry).getDynamicObjectType().getProperty(fieldKey) != null) {
				return entry;
			}
		}
		List<String> entries = Registry.list("entries." + getEntityId());
		return entries.isEmpty() ? null : entries.get(0);
	}

	private IDataEntityProperty fieldProperty(String fieldKey, int row) {
		DynamicObject holder = model.getDataEntity();
		if (row >= 0 && entryOfRow(fieldKey) != null) {
			holder = new DynamicObject(model.getEntryEntity(entryOfRow(fieldKey)).getDynamicObjectType());
		}
		return holder.getDataEntityType().getOrAddProperty(fieldKey);
	}

	/** Shows an operation's message and its errors as notifications. */
	@Override
	public void showOperationResult(OperationResult result) {
		if (result.getMessage() != null) {
			notifications.add(result.getMessage());
		}
		result.getAllErrorOrValidateInfo().forEach(info -> notifications.add(info.getMessage()));
	}
}
