// Stand-in for the host platform's parameter service (kd.bos): an app's parameters for an organisation are one record
// of the entity bos_appparam in the in-memory store, with the fields appid and org and one property per parameter;
// an entity's bill parameters are one record of bos_billparameter, with the field formid and one property each; a
// bill type's parameters are the record of the parameter entity whose "billtype" is the bill type.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

	public static final String PARAM_ENTITY = "bos_appparam";

	public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
		QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and(new QFilter("org", "=", appParam.getOrgId()));
		Map<String, Object> parameters = new HashMap<>();
		for (DynamicObject record : BusinessDataServiceHelper.load(PARAM_ENTITY, "*", new QFilter[] { filter })) {
			for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
				parameters.put(property.getName(), record.get(property.getName()));
			}
			parameters.remove("id");
			parameters.remove("appid");
			parameters.remove("org");
		}
		return parameters;
	}

	/** The app's parameters of each organisation that has them, by the organisation's id as text. */
	public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam,
			List<Long> orgIds) {
		Map<String, Map<String, Object>> parameters = new HashMap<>();
		for (Long orgId : orgIds) {
			Map<String, Object> orgParameters = loadAppParameterFromCache(
					new AppParam(appParam.getAppId(), null, orgId, 0L));
			if (!orgParameters.isEmpty()) {
				parameters.put(String.valueOf(orgId), orgParameters);
			}
		}
		return parameters;
	}

	/** The bill parameters of the entity; null where it has none. */
	public static DynamicObject loadBillParameterObjectFromCache(String formId) {
		DynamicObject[] found = BusinessDataServiceHelper.load("bos_billparameter", "*",
				new QFilter[] { new QFilter("formid", "=", formId) });
		return found.length == 0 ? null : found[0];
	}

	/** The parameters of the bill type, a record of the parameter entity; null where it has none. */
	public static Object getBillTypeParameter(String formId, String parameterFormId, Long billTypeId) {
		DynamicObject[] found = BusinessDataServiceHelper.load(parameterFormId, "*",
				new QFilter[] { new QFilter("billtype", "=", billTypeId) });
		return found.length == 0 ? null : found[0];
	}
}
