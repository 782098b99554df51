// Stand-in for the host platform's form view (kd.bos): the form a user works in, with its model, controls, page
// cache and what it shows; the host's form (kd.bos.mvc.form.FormView) implements it headless.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	IDataModel getModel();

	<T extends Control> T getControl(String key);

	String getEntityId();

	String getFormId();

	<T extends FormShowParameter> T getFormShowParameter();

	IPageCache getPageCache();

	IFormView getParentView();

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int rowIndex, String... keys);

	void setVisible(Boolean visible, String... keys);

	void updateView();

	void updateView(String key);

	void updateView(String key, int rowIndex);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showMessage(String message);

	/** A message with its details, of a kind of message box. */
	void showMessage(String message, String detail, MessageTypes type);

	void showConfirm(String message, MessageBoxOptions options);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
			ConfirmCallBackListener callBack);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
			ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue);

	void showForm(FormShowParameter parameter);

	void returnDataToParent(Object returnData);

	void close();

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	<T> T getService(Class<T> serviceType);

	void showOperationResult(OperationResult result);
}
