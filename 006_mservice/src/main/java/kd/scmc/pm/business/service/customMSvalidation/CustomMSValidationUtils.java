package kd.scmc.pm.business.service.customMSvalidation;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotaSchemaInParamDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInParamterDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.SourceInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.SourceInParamterDTO;

/**
 * 微服务参数校验: what the quota and source list services check of the parameters another app sends them before they
 * work on them: every value they read is given and every business date is a day written yyyy-MM-dd. A check fails with
 * the first value missing.
 */
public class CustomMSValidationUtils {

	private static final String APP = "scmc-pm-business";

	/** The quota calculation: organisation, date and rows, each with its bill, row, material and quantity. */
	public static InvokeResult checkQuotaCalculate(QuotamsInParamterDTO param) {
		String missing = missing(param.getPurchaseOrgId(), param.getBizDate(), param.getBillentry());
		if (missing != null) {
			return InvokeResult.failure(missing);
		}
		for (QuotamsInDetailDTO row : param.getBillentry()) {
			missing = missing(row.getSrcBillId(), row.getSrcBillEntryId(), row.getMaterialId(),
					row.getSurplusBaseQty());
			if (missing != null) {
				return InvokeResult.failure(missing);
			}
		}
		return date(param.getBizDate());
	}

	/** The quota scheme query: organisation, material, date, bill and row. */
	public static InvokeResult checkQuotaCalculate(QuotaSchemaInParamDTO param) {
		String missing = missing(param.getPurchaseOrgId(), param.getMaterialId(), param.getBizDate(),
				param.getSrcBillId(), param.getSrcBillEntryId());
		return missing != null ? InvokeResult.failure(missing) : date(param.getBizDate());
	}

	/**
	 * The source lists of a supplier's rows: organisation, supplier and rows, each with its bill, row, material and
	 * date.
	 */
	public static InvokeResult checkQuotaCalculate(SourceInParamterDTO param) {
		String missing = missing(param.getPurchaseOrgId(), param.getSupplierId(), param.getBillentry());
		if (missing != null) {
			return InvokeResult.failure(missing);
		}
		for (SourceInDetailDTO row : param.getBillentry()) {
			missing = missing(row.getSrcBillId(), row.getSrcBillEntryId(), row.getMaterialId(), row.getBizDate());
			InvokeResult date = missing != null ? InvokeResult.failure(missing) : date(row.getBizDate());
			if (!date.isSuccess()) {
				return date;
			}
		}
		return InvokeResult.success();
	}

	/** The suppliers of materials: organisation, materials and date. */
	public static InvokeResult checkSourceSupplier(SourceInParamterDTO param) {
		String missing = missing(param.getPurchaseOrgId(), param.getMaterialIds(), param.getBizDate());
		return missing != null ? InvokeResult.failure(missing) : date(param.getBizDate());
	}

	/** The message of the first value that is not given (null, blank, or an empty list); null where all are. */
	private static String missing(Object... values) {
		for (Object value : values) {
			if (value == null || value instanceof String && ((String) value).isBlank()
					|| value instanceof List && ((List<?>) value).isEmpty()) {
				return ResManager.loadKDString("请求参数不完整，存在为空的必填参数。", "CustomMSValidationUtils_0", APP);
			}
		}
		return null;
	}

	private static InvokeResult date(String bizDate) {
		try {
			LocalDate.parse(bizDate);
			return InvokeResult.success();
		} catch (DateTimeParseException e) {
			return InvokeResult.failure(
					ResManager.loadKDString("业务日期的格式应为yyyy-MM-dd。", "CustomMSValidationUtils_1", APP));
		}
	}
}
