// Replacement for the supply-chain base module's operation log helper (kd.mpscmm.msbd): the host's operation logs are
// records of bos_log_operation in the in-memory store.
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperateLogHelper {

	private static final String LOG_ENTITY = "bos_log_operation";

	/** The log of an operation of a user on a form of an app, in an organisation, at a time. */
	public static AppLogInfo buildAppLogInfo(Long userId, String appNumber, String formId, Long orgId, Date opTime,
			String opName, String opDescription) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(userId);
		logInfo.setBizAppID(appNumber);
		logInfo.setBizObjID(formId);
		logInfo.setOrgID(orgId);
		logInfo.setOpTime(opTime);
		logInfo.setOpName(opName);
		logInfo.setOpDescription(opDescription);
		return logInfo;
	}

	public static void saveAppLog(List<AppLogInfo> logInfos) {
		DynamicObject[] logs = new DynamicObject[logInfos.size()];
		for (int i = 0; i < logs.length; i++) {
			AppLogInfo logInfo = logInfos.get(i);
			logs[i] = new DynamicObject(MetadataServiceHelper.getDataEntityType(LOG_ENTITY));
			logs[i].set("user", logInfo.getUserID());
			logs[i].set("bizappid", logInfo.getBizAppID());
			logs[i].set("bizobjid", logInfo.getBizObjID());
			logs[i].set("org", logInfo.getOrgID());
			logs[i].set("optime", logInfo.getOpTime());
			logs[i].set("opname", logInfo.getOpName());
			logs[i].set("opdescription", logInfo.getOpDescription());
		}
		SaveServiceHelper.save(logs);
	}
}
