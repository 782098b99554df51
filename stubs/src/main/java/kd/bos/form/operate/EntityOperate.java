// Stand-in for the host platform's entity operation of a form (kd.bos): one that runs the entity's operation service
// on the form's bill.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class EntityOperate extends FormOperate {

	public EntityOperate(String operateKey, OperateOption option, IFormView view) {
		super(operateKey, option, view);
	}
}
