// Stand-in for the host platform's form plug-in base (kd.bos): empty events to override, the view, model, page cache
// and controls of its form, and the import events of a form that imports bills.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Gives form plug-ins empty event handlers to override, and reaches the form's model, page cache
 * and controls through the view that setView stores, so setView must come before any of these
 * calls; it also registers this plug-in as click listener on controls by key, and as item click
 * listener on those that are toolbars, skipping the rest.
 */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {

	private IFormView view;

	@Override
	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public String getPluginName() {
		return getClass().getName();
	}

	/** Makes this plug-in hear the clicks of the controls. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			view.getControl(key).addClickListener(this);
		}
	}

	/** Makes this plug-in hear the item clicks of the toolbars among the controls. */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control control = view.getControl(key);
			if (control instanceof Toolbar) {
				((Toolbar) control).addItemClickListener(this);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	@Override
	public void initialize() {
	}

	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void afterLoadData(EventObject e) {
	}

	@Override
	public void afterCopyData(EventObject e) {
	}

	@Override
	public void beforeBindData(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void beforeAddRow(BeforeAddRowEventArgs e) {
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void initImportData(InitImportDataEventArgs e) {
	}

	public void beforeImportData(BeforeImportDataEventArgs e) {
	}

	public void afterImportData(ImportDataEventArgs e) {
	}
}
