/*
 * Checks the supplier fields of each bill and adds a message for each rule that fails. A bill
 * without an ordering supplier gets only that error. Otherwise every supplier role that is set
 * must have its matching SupplierFunction. A VMI business type requires the supplier's enablevmi
 * flag. A purchase-held supplier is rejected. Each contact that is set must be among the contacts
 * of its supplier.
 */
package kd.scmc.pm.validation.core.order;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.enums.SupplierFunction;

/**
 *
 * @discription: 供应商校验器
 *
 */
public class SupplierValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys(){
		Set<String> preparePropertys = super.preparePropertys();
		// When CommonUtils.isNull reports the inherited set as null, a new set is used so the adds
		// below have a target.
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<String>();
		}
		preparePropertys.add("org");
		preparePropertys.add("biztype");
		preparePropertys.add("supplier");
		preparePropertys.add("providersupplier");
		preparePropertys.add("invoicesupplier");
		preparePropertys.add("receivesupplier");
		preparePropertys.add("linkman");
		preparePropertys.add("providerlinkman");
		return preparePropertys;
	}


	public void validate() {
		// Returns at once when there are no bills to check.
		if (getDataEntities()== null || getDataEntities().length == 0)
			return;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject supplier=bill.getDynamicObject("supplier");
			// The remaining checks all read the ordering supplier, so a missing one stops them for
			// this bill.
			if(supplier==null){
				addMessage(dataEntity,ResManager.loadKDString("订货供应商不能为空。","SupplierValidator_0","scmc-pm-opplugin",new Object[0]),ErrorLevel.Error);
			}else{
				DynamicObject providersupplier=bill.getDynamicObject("providersupplier");
				DynamicObject invoicesupplier=bill.getDynamicObject("invoicesupplier");
				DynamicObject receivesupplier=bill.getDynamicObject("receivesupplier");
				//采购订单-主表供应商（订货供应商）需具备供应商“采购”管控
				boolean validResult=SupplierHelper.validBizFunction(supplier, SupplierFunction.PURCHASE);
				if(!validResult)
					addMessage(dataEntity,String.format(ResManager.loadKDString("订货供应商没有“%1$s”职能，不允许导入。","SupplierValidator_1","scmc-pm-opplugin",new Object[0]),SupplierFunction.PURCHASE.getName()));
				// The delivering, invoicing and receiving suppliers are optional and are checked
				// only when set.
				if(providersupplier!=null){//如果设置了供货供应商
					validResult=SupplierHelper.validBizFunction(providersupplier, SupplierFunction.DELIVER);
					if(!validResult)
						addMessage(dataEntity,String.format(ResManager.loadKDString("供货供应商没有“%1$s”职能，不允许导入。","SupplierValidator_2","scmc-pm-opplugin",new Object[0]),SupplierFunction.DELIVER.getName()));
				}
				if(invoicesupplier!=null){//如果设置了结算供应商
					validResult=SupplierHelper.validBizFunction(invoicesupplier, SupplierFunction.INVOICE);
					if(!validResult)
						addMessage(dataEntity,String.format(ResManager.loadKDString("结算供应商没有“%1$s”职能，不允许导入。","SupplierValidator_3","scmc-pm-opplugin",new Object[0]),SupplierFunction.INVOICE.getName()));
				}
				//收款供应商需具备供应商“收款”管控
				if(receivesupplier!=null){//如果设置了收款供应商
					validResult=SupplierHelper.validBizFunction(receivesupplier, SupplierFunction.RECEIVE);
					if(!validResult)
						addMessage(dataEntity,String.format(ResManager.loadKDString("收款供应商没有“%1$s”职能，不允许导入。","SupplierValidator_4","scmc-pm-opplugin",new Object[0]),SupplierFunction.RECEIVE.getName()));
				}

				//业务类型属性业务领域为VMI时，订货供应商必须勾选供应商基础资料的”是否VMI供应商”校验
    			DynamicObject bizType = bill.getDynamicObject("biztype");
	    		if(bizType!=null) {
	    			// The supplier's enablevmi flag is checked only when SupplierHelper-backed
	    			// BizCategoryHelper.isVMI reports the business type as VMI.
	    			if(BizCategoryHelper.isVMI((Long)bizType.getPkValue())&&!supplier.getBoolean("enablevmi")) {
	    				addMessage(dataEntity, String.format(ResManager.loadKDString("业务类型领域为VMI，供应商“%1$s”可VMI不为“是”。", "SupplierValidator_5", "scmc-pm-opplugin",
			    				new Object[0]), supplier.getString("number")));
	    			}
	    		}

				//订货供应商采购冻结，则不允许导入
				if(SupplierHelper.isPurchaseHold(supplier)) {
					String supplierName = supplier.getString("name");
					addErrorMessage(dataEntity,String.format(ResManager.loadKDString("订货供应商“%1$s”为“采购冻结”状态，不允许导入。","SupplierValidator_6","scmc-pm-opplugin",new Object[0]), supplierName));
				}

				DynamicObject linkMan=bill.getDynamicObject("linkman");
				if(linkMan!=null && supplier!=null)
				{
					// The contact passes only when its primary key is among the ids returned for
					// the ordering supplier.
					Set<Long> ids = SupplierHelper.getAllLinkMans(supplier);
					if(!ids.contains(linkMan.getPkValue()))
					{
						addErrorMessage(dataEntity,String.format(ResManager.loadKDString("联系人“%1$s”不是订货供应商“%2$s”的有效联系人，不允许导入。", "SupplierValidator_7", "scmc-pm-opplugin",
			    				new Object[0]), linkMan.getString("contactperson"),supplier.getString("number")));
					}
				}

				DynamicObject provideLinkMan=bill.getDynamicObject("providerlinkman");
				// The delivery contact is checked only when a delivering supplier is also set. A
				// contact without one passes.
				if(provideLinkMan!=null && providersupplier!=null)
				{
					Set<Long> ids  = SupplierHelper.getAllLinkMans(providersupplier);
					if(!ids.contains(provideLinkMan.getPkValue()))
					{
						addErrorMessage(dataEntity,String.format(ResManager.loadKDString("供货联系人“%1$s”不是供货供应商“%2$s”的有效联系人，不允许导入。", "SupplierValidator_8", "scmc-pm-opplugin",
			    				new Object[0]), provideLinkMan.getString("contactperson"),providersupplier.getString("number")));
					}
				}
			}

		}

	}

}
