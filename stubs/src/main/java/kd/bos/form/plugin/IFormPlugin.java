// Stand-in for the host platform's form plug-in (kd.bos): the events of a form, in the order the host raises them
// when it opens (preOpenForm, initialize, registerListener, afterCreateNewData or afterLoadData, beforeBindData,
// afterBindData), and as the user works in it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {

	void setView(IFormView view);

	void preOpenForm(PreOpenFormEventArgs e);

	void initialize();

	void registerListener(EventObject e);

	void afterCreateNewData(EventObject e);

	void afterLoadData(EventObject e);

	void afterCopyData(EventObject e);

	void beforeBindData(EventObject e);

	void afterBindData(EventObject e);

	void propertyChanged(PropertyChangedArgs e);

	void beforeAddRow(BeforeAddRowEventArgs e);

	void afterAddRow(AfterAddRowEventArgs e);

	void beforeDeleteRow(BeforeDeleteRowEventArgs e);

	void afterDeleteRow(AfterDeleteRowEventArgs e);

	void beforeDoOperation(BeforeDoOperationEventArgs e);

	void afterDoOperation(AfterDoOperationEventArgs e);

	void confirmCallBack(MessageBoxClosedEvent e);

	void closedCallBack(ClosedCallBackEvent e);
}
