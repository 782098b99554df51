/*
 * Validates the payment fields of purchase order bills on top of the inherited amount-plan
 * validation. validate runs the inherited amount-plan check only when the "customparameter" string
 * carries a true ischeckamountplan flag. It then checks three things on each bill. The invoice
 * business type must belong to the current app's business cloud. The pay condition must not be
 * marked unusable for orders. Credit business types need the CREDIT pay mode. The field mapping
 * from PurOrderBillHelper is installed both when properties are prepared and again before the
 * inherited check runs.
 */
package kd.scmc.pm.validation.core.order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.PayModeEnum;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.mpscmm.msbd.opplugin.AmountPlanValidator;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;

/**
 *
 * @discription 付款信息页签校验器
 *
 */
public class PayInfoValidator extends AmountPlanValidator {

	/**
	 * Key looked up inside the "customparameter" string by MethodParameterUtil.getValue.
	 */
	public static String PARA_ISCHECKAMOUNTPLAN = "ischeckamountplan";//校验资金计划

	@Override
	public Set<String> preparePropertys() {
		// Installs a fresh HashMap copy of the common field mapping before the inherited
		// preparePropertys runs.
		setValidation(new HashMap<String,Object>(PurOrderBillHelper.getPlanCommonFieldMapping()));//对资金计划通用校验器外部赋值
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("invoicebiztype");//发票类别
		preparePropertys.add("paycondition");//付款条件
		preparePropertys.add("biztype");//业务类型
		preparePropertys.add("paymode");//付款方式
		return preparePropertys;
	}

	@Override
	public void validate() {
		// customparameter is read from the map in place now, before the replacement below swaps
		// the map out.
		Map<String, Object> validation = getValidation();
		// A null map leaves customparameter null, so the amount-plan check is skipped.
		if(validation == null) {
			validation = new HashMap<>(8);
		}
		String customparameter = (String) validation.get("customparameter");
		setValidation(new HashMap<String,Object>(PurOrderBillHelper.getPlanCommonFieldMapping()));//对资金计划通用校验器外部赋值
		//勾选“校验资金计划”时执行
		if("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKAMOUNTPLAN))) {
			// Matching ignores case, so "TRUE" also enables the check.
			super.validate();
		}
		String appId = this.getValidateContext().getBillEntityType().getAppId();
		// Without an app id the per-bill checks below are skipped, although the amount-plan check
		// has already run.
		if(appId == null)
			return;
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		String bizCloudId = appInfo.getCloudId();
		QFilter bizCloudQfilter = new QFilter("mulbiz.fbasedataid.id","=",bizCloudId);//当前应用所属业务云
		// Loads invoice business types whose mulbiz list holds the app's cloud, keyed by id.
		Map<Object, DynamicObject> bizCloudInvoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype", "id",new QFilter[] { bizCloudQfilter });
		List<Object> bizTypeIdList = new ArrayList<>(8);
		// A null or empty result leaves the list empty, so any bill with an invoice business type
		// fails the check below.
		if(bizCloudInvoiceBizTypeMap != null && !bizCloudInvoiceBizTypeMap.isEmpty()){
			bizTypeIdList.addAll(bizCloudInvoiceBizTypeMap.keySet());
		}
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			//发票类别要属于当前应用所属业务云
			DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
			if(invoiceBizType != null && !bizTypeIdList.contains(invoiceBizType.getPkValue())){//发票类别“{0}”不是供应链云领域可用的发票类别。
				addMessage(data, String.format(ResManager.loadKDString("发票类别“%1$s”不是供应链云领域可用的发票类别。", "PayInfoValidator_0", "scmc-pm-opplugin", new Object[0]), invoiceBizType.get("number")), ErrorLevel.Error);
			}
			//付款条件，是否采购订单可用字段，必须为true
			if(MetadataUtils.checkProperty(bill, "paycondition")){
				DynamicObject payCondition = bill.getDynamicObject("paycondition");
				// Only an explicit false on orderbill fails the check.
				if (payCondition != null && Boolean.FALSE.equals(payCondition.getBoolean("orderbill"))) {
					addMessage(data, String.format(ResManager.loadKDString("付款条件“%1$s”不是采购订单可用的付款条件。", "PayInfoValidator_1", "scmc-pm-opplugin", new Object[0]), payCondition.get("number")), ErrorLevel.Error);
				}
			}
			// 赊购类业务类型要求付款方式为赊购。
			DynamicObject bizType = bill.getDynamicObject("biztype");
			String payMode = bill.getString("paymode");
			// A null paymode also fails, because equals against null returns false.
			if(bizType!=null &&BizCategoryHelper.isCredit((Long) bizType.getPkValue())&& !PayModeEnum.CREDIT.getValue().equals(payMode)) {
				addMessage(data, String.format(ResManager.loadKDString("业务类型为“%1$s”时，付款方式“%2$s”不能为现购。", "PayInfoValidator_2", "scmc-pm-opplugin",
	    				new Object[0]), bizType.getString("number"),payMode,ErrorLevel.Error));
			}

		}


	}

}
