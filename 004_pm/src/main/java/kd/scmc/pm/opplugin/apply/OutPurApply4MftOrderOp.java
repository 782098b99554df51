/*
 * Operation plugin on the outsourced purchase apply bill that forwards save, submit, unsubmit,
 * audit, unaudit and delete to the mmc/om IMftstockplanService after the operation's transaction.
 * onPreparePropertys adds the header and entry fields that the remote service reads, so they are
 * loaded into the data entities. afterExecuteOperationTransaction acts only when the business type
 * number is WX110 or 4011. It then passes every entity and the operation key to
 * createMftstockplan, and a returned ErrorCode or any thrown error becomes a KDBizException.
 */
package kd.scmc.pm.opplugin.apply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 外采申请单与订单的操作插件
 */
public class OutPurApply4MftOrderOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(OutPurApply4MftOrderOp.class);
	public static final String OP_SAVE = "save";
	public static final String OP_DELETE = "delete";
	public static final String OP_SUBMIT = "submit";
	public static final String OP_UNSUBMIT = "unsubmit";
	public static final String OP_AUDIT = "audit";
	public static final String OP_UNAUDIT = "unaudit";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields left out of this list are not loaded into the entities handed to the remote
		// service.
		List<String> keys = e.getFieldKeys();
		keys.add("billno");
		keys.add("org");
		keys.add("biztype");
		keys.add("billentry");
		keys.add("billentry.seq");
		keys.add("billentry.supplier");
		keys.add("billentry.material");
		keys.add("billentry.entryreqorg");
		keys.add("srcbillid");
		keys.add("srcbillentity");
		keys.add("srcbillentryid");
		keys.add("mftorderid");
		keys.add("mftorderentryid");
		keys.add("entryreqdept");
		keys.add("ecostcenter");
		keys.add("isredordermate");
		keys.add("bomtime");
		keys.add("deliverdate");
		keys.add("linetype");
		keys.add("linetype.storage");
		keys.add("qty");
		keys.add("baseunit");
		keys.add("unit");
		keys.add("baseqty");
		keys.add("auxunit");
		keys.add("auxpty");
		keys.add("auxqty");
		keys.add("applyqty");
		keys.add("material");
		keys.add("materialmasterid");
		keys.add("entryreqorg");
		keys.add("reqdate");
		keys.add("configuredcode");
		keys.add("tracknumber");
		keys.add("project");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		if (objs.length == 0) {
			return;
		}
		// Only the first entity's business type is read, and it decides for the whole batch.
		String biztypeNumber = objs[0].getDynamicObject("biztype").getString("number");
		// 业务类型不是WX110/4011，不往下执行
		if (!StringUtils.equals("WX110", biztypeNumber) && !StringUtils.equals("4011", biztypeNumber)) {
			return;
		}
		String option = e.getOperationKey();
		ErrorCode ec = null;
		// Operation keys other than these six reach the empty default branch and trigger no call.
		switch (option) {
		case OP_SAVE:
			doAction(objs, OP_SAVE);
			break;
		case OP_SUBMIT:
			doAction(objs, OP_SUBMIT);
			break;
		case OP_UNSUBMIT:
			doAction(objs, OP_UNSUBMIT);
			break;
		case OP_AUDIT:
			doAction(objs, OP_AUDIT);
			break;
		case OP_UNAUDIT:
			doAction(objs, OP_UNAUDIT);
			break;
		case OP_DELETE:
			doAction(objs, OP_DELETE);
			break;
		default:
		}
	}

	private void doAction(DynamicObject[] objs, String option) {
		ErrorCode ec = null;
		// The caller has already returned on an empty array, so this branch always runs from
		// afterExecuteOperationTransaction.
		if (objs.length > 0) {
			ec = createMftstockplan(objs, option);
		}
		// A non-null ErrorCode from the remote service means failure and is raised as an
		// exception; null means success.
		if (ec != null) {
			throw new KDBizException(ec);
		}
	}

	private ErrorCode createMftstockplan(DynamicObject[] object, String option) {
		ErrorCode ec = null;
		try {
			// The service is invoked by name through DispatchServiceHelper with the entity array
			// and operation key as its two arguments, and its result is cast to ErrorCode.
			ec = (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "om", "IMftstockplanService",
					"createMftstockplan", new Object[] { object, option });
		} catch (Throwable throwable) {
			// Any Throwable, including errors raised inside the remote call, is rethrown as a
			// KDBizException carrying the original message and the first entity.
			throw new KDBizException(new ErrorCode("create mftstockplan error", throwable.getMessage()), object[0]);
		}
		return ec;
	}
}
