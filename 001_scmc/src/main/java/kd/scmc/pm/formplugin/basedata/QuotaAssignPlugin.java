/*
 * Edit plugin for a quota assignment record that keeps its organisation, quota and material fields
 * consistent. A new record defaults to the user's first permitted purchasing organisation. The
 * quota picker is limited to that organisation. The multi-material field and the single material
 * field mirror each other: a choice in the multi field sets the single one, and on binding or
 * import an existing single material seeds an empty multi field.
 */
package kd.scmc.pm.formplugin.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.pm.business.helper.OrgHelper;

public class QuotaAssignPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener{
	
	/**
	 * The F7 listener is attached only when the form actually has a quota control.
	 */
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
        // Add BeforeF7 Selected Listener.
		BasedataEdit quotaEdit = this.getView().getControl("quota");
		if(quotaEdit != null){
			quotaEdit.addBeforeF7SelectListener(this);
		}
    }

	/**
	 * An organisation already set, for example by the opener, is kept. Otherwise the first
	 * organisation in the returned list is used, and an empty list only shows a tip.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {	
		// 获取模型
		IDataModel model = this.getModel();
		// 获取组织
		DynamicObject org = (DynamicObject)model.getValue("org");
		//组织为空时
		if (org == null) {
			// 获取表单标识
			String formId = this.getView().getEntityId();
			// 获取当前登录用户的有相应业务的组织
			List<Long> hasPermOrgs = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
			// 默认赋值第一个
			if (hasPermOrgs != null && hasPermOrgs.size()>0) {
				model.setValue("org", hasPermOrgs.get(0));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("当前用户没有有权限的采购组织。","QuotaAssignPlugin_0","scmc-pm-formplugin",new Object[0]));
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// 初始化多物料
		initMulMaterial();
		// 更新多物料
		this.getView().updateView("mulmaterial");
	}

	/**
	 * Without an organisation, the quota list opens unfiltered. With one, only quotas whose org
	 * equals it are offered.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // 获取组织
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org==null) {
			return;
		}
        Long orgId = (Long)org.getPkValue();
        switch(fieldKey) {
	        // 配额
	        case "quota" :
	        	QFilter orgFilter = new QFilter("org","=",orgId);
	        	showParameter.getListFilterParameter().getQFilters().add(orgFilter);
	        	break;
        }
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 获取字段标识
		String propName = e.getProperty().getName();
		// 获取变化值
		ChangeData[] valueSet = e.getChangeSet();
		// 获取新值
		Object newValue = valueSet[0].getNewValue();
		// Only the first change in the set is examined.
		switch (propName) {
			// 多物料
			case "mulmaterial" :
				if (newValue instanceof MulBasedataDynamicObjectCollection) {
					MulBasedataDynamicObjectCollection mulMaterial = (MulBasedataDynamicObjectCollection)newValue;
					// 判断
					if (mulMaterial==null||mulMaterial.isEmpty()) {
						// Clearing every material clears material, but materialmasterid keeps its
						// last value.
						getModel().setValue("material", null);
						return;
					}
					// 获取第一个物料信息
					DynamicObject material = (DynamicObject)mulMaterial.get(0).get("fbasedataid");
					if (material!=null) {
				    	// 设置新值
				    	getModel().setValue("material", material.getPkValue());
				    	if (material.getDynamicObject("masterid")!=null) {
					    	getModel().setValue("materialmasterid", material.getDynamicObject("masterid").getPkValue());
				    	}
					}
					
				}
				break;
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// 初始化多物料
		initMulMaterial();
	}
	
	/**
	 * Seeds the multi-material field from the single material only when the multi field is empty,
	 * so existing selections are never overwritten. It is called after binding, followed by a view
	 * refresh, and after import. The write is made between beginInit and endInit so it runs in the
	 * model's init mode.
	 */
	private void initMulMaterial() {
		// 获取模型
		IDataModel model = this.getModel();
		// 获取物料值
		DynamicObject material = (DynamicObject)model.getValue("material");
		// 获取多物料值
		DynamicObjectCollection mulMaterial = (DynamicObjectCollection)model.getValue("mulmaterial");
		// 当物料有值，多物料为空时，赋值
		if (material!=null&&(mulMaterial==null||mulMaterial.isEmpty())) {
			// 物料ID
			Object[] ids = {material.getPkValue()};
			// 开始
			getModel().beginInit();
			// 加载数据
			model.setValue("mulmaterial", ids);
			// 结束
			getModel().endInit();
		}		
	}
}
