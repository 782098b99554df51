/*
 * Form plugin for the purchase application bill that keeps entry rows consistent while the user
 * edits them and opens related reports and forms. Field edits arrive in propertyChanged, which
 * drops no-op changes and dispatches by field key to handlers that reset rows, convert quantities
 * between units and recompute row amounts. calAmount always ends in calcTotalAmount, so the head
 * total follows every row recalculation. Most handlers write inside the model's beginInit/endInit
 * pair and then refresh the touched cells with updateView. beforeF7Select narrows lookup lists,
 * beforeDoOperation validates operations, and afterDoOperation opens the quota and MAL forms; the
 * page cache carries the bill-creation type, a stopChange flag and a per-org parameter value.
 */
package kd.scmc.pm.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.AppParameterHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.MaterialHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.PurApplyBillHelper;
import kd.scmc.pm.business.helper.PurApplyMalHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;

/**
 * 采购申请单
 */
public class PurApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ItemClickListener {

	/** 日志 */
	private final Log log = LogFactory.getLog(PurApplyBillPlugin.class);

	/** ZERO - BigDecimal类型的0 */
	private final BigDecimal ZERO = BigDecimal.ZERO;

    /** 申请单执行情况表 */
    private static final String BILLEXECRPT = "pm_purapplyrpt";

	/** 金额精度 */
	private static final String CUR_AMTPRECISION = "amtprecision";

	/** 单价精度 */
	private static final String CUR_PRICEPRECISION = "priceprecision";


	
	/**
	 * Registers this plugin as the F7 lookup listener for operator, supplier, project, dept and
	 * configuredcode, and as the click listener for both toolbars. Each control is null-checked
	 * because a form layout may not contain it; beforeF7Select and itemClick only fire for
	 * controls registered here.
	 */
	@Override
	public void registerListener(EventObject e) {

		// 操作员
		BasedataEdit operator = this.getView().getControl("entryoperator");
		if (operator != null) {
			operator.addBeforeF7SelectListener(this);
		}
		
		// 供应商
		BasedataEdit supplier = this.getView().getControl("supplier");
		if (supplier != null) {
			supplier.addBeforeF7SelectListener(this);
		}
		
		// 项目
		BasedataEdit projectEdit = this.getView().getControl("project");
		if (projectEdit != null) {
			projectEdit.addBeforeF7SelectListener(this);
		}
		
		Toolbar tbMainEntry = this.getView().getControl("tbmainentry");
		if (tbMainEntry != null) {
			tbMainEntry.addItemClickListener(this);
		}

		Toolbar tbMain = this.getView().getControl("tbmain");
		if (tbMain != null) {
			tbMain.addItemClickListener(this);
		}
		
		// 部门
		BasedataEdit dept = this.getView().getControl("dept");
		if (dept != null) {
			dept.addBeforeF7SelectListener(this);
		}

		
		BasedataEdit configuredCode = this.getControl("configuredcode");
		
		if(configuredCode != null)
		{
				configuredCode.addBeforeF7SelectListener(this);
		}
	}
	
    /** 创建时给物料明细赋值 
     * @param e
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // The bill-creation type stored in the page cache decides whether defaults run at all; for
        // skipped or imported creation the method returns before touching any row.
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        if (BillImportHelper.isImport(billcretype)) {
            // 引入数据时，变更会多次执行
            return;
        }

        // 给录入组织赋值
        IDataModel model = getModel();

        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without a header org there is nothing to copy into the rows, so the dept default further
        // down is skipped as well.
        if (org == null) {
            return;
        }
        

        Long orgId = (Long)org.getPkValue();
        
        // Each row that already exists at creation gets the header org as entrypurog; with zero
        // rows the loop simply does nothing.
        int entryRowCount = model.getEntryRowCount("billentry");
        for(int i=0; i<entryRowCount; i++)
        {
            initNewDataEntry(orgId,i);
        }
        // Dept defaults to the business user's main org, looked up through UserServiceHelper; when
        // no user is set, dept keeps whatever value it had.
        DynamicObject bizUser = (DynamicObject) model.getValue("bizuser");
        if(!CommonUtils.isNull(bizUser))
        {
        	long userId = (Long) bizUser.getPkValue();
        	Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        	model.setValue("dept", deptId);
        }
    
    }
    
    
    /**
     * 新增行时给录入组织赋值
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        
        // A missing header org returns early, which also skips the total recalculation at the end
        // of this method.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        
        Long orgId = (Long)org.getPkValue();
        
        // Only rows added to billentry get entrypurog, and each added row is handled by its own
        // index; rows added to any other entry are left alone, but the head total is still
        // recomputed.
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for(RowDataEntity rowDataEntity:rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.initNewDataEntry(orgId, rowIndex);
            }
        } 

    	this.calcTotalAmount();        
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        // Only deletions from billentry change the amounts behind totalallamount, so only they
        // trigger a new total.
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            // 物料明细的行删除
            this.calcTotalAmount();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
	    
        // While the page cache key stopChange holds "true", every field change is ignored,
        // including the recalculations below.
        String stopChange = this.getPageCache().get("stopChange");
        if("true".equals(stopChange)) {
        	return;
        }
	    
		// 引入时会进入该事件
		String billcretype = this.getPageCache().get("billcretype");
		// Same creation-type guard as afterCreateNewData: skipped or imported creation ignores
		// changes, because an import fires many change events.
		if (BillImportHelper.isSkip(billcretype)) {
			return;
		}
	    if(BillImportHelper.isImport(billcretype)) {
	    	//引入数据时，变更会多次执行
	    	return;
	    }

        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        for (int i = 0; i < changeSet.length; ++i) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();

            // Changes that do not really change anything are dropped before dispatch: both values
            // null, equal values, references with the same primary key, or numbers that differ
            // only in scale.
            if (newValue == null && oldValue == null) {
                continue;
            }

            if (newValue != null && newValue.equals(oldValue)) {
                continue;
            }

            if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                    && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                continue;
            }

            // BigDecimal.equals also compares scale, so old 1.0 and new 1.00 pass the equals check
            // above; compareTo returns 0 for them and the change is skipped here.
            if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                    && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                continue;
            }

            // 操作员改变
            switch (fieldKey) {
                // Remaining changes are routed by field key; price, priceandtax and taxrate only
                // recompute their own row, while currency and istax affect every row, so
                // calAllAmount reprocesses the whole entry.
                case "entryoperator":
                    this.changeOperator(newValue, rowIndex);
                    break;
                case "material":
                    this.changeMaterial(oldValue,newValue, rowIndex);
                    break;
                case "unit":
                    this.changeUnit(newValue, rowIndex);
                    break;
                case "applyqty":
                    this.changeApplyQty(newValue, rowIndex);
                    break;
                case "qty":
                	this.changeQty(newValue, rowIndex);
                    break;
                case "auxqty":
                    this.changeAuxQty(newValue, rowIndex);
                    break;
                case "price":
                case "priceandtax":
                    this.calAmount(rowIndex);
                    break;
                case "taxrateid":
                    // changeTaxRateID only copies the rate into taxrate; it does not recalculate
                    // the row's amounts itself.
                    this.changeTaxRateID(newValue, rowIndex);
                    break;
                case "taxrate":
                	calAmount(rowIndex);
                    break;
                case "currency":
                    this.calAllAmount();
                    break;
                case "istax":
                    this.calAllAmount();
                	break;
                case "bizuser":
                	changeBizuser(newValue);
                default:
                    break;
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Every lookup handled here needs the header org; without one the user is asked to choose
        // it and the lookup is cancelled, even for fields whose filter does not use the org.
        IDataModel model = this.getModel();

        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject org = (DynamicObject) model.getValue("org");

        if (org == null) {
            this.showOrgTip();
            e.setCancel(true);
            return;
        }
        
        // The row index is only used by the configuredcode case to read that row's material.
        int row = e.getRow();

        Long orgId = (Long) org.getPkValue();

        switch (fieldKey) {
            // 操作员过滤
            case "entryoperator":
            	// Operators are limited to the purchase groups of the header org and must not be
            	// invalid.
            	QFilter q1 = new QFilter("operatorgrpid","in",this.getOperatorGroupByOrg(orgId));
            	QFilter q2 = new QFilter("invalid","=",Boolean.FALSE);
            	// If building the combined filter throws, the lookup falls back to the group
            	// filter alone and logs the message, so the F7 list still opens.
            	try {
                	showParameter.getListFilterParameter().getQFilters().add(q1.and(q2));
            	}catch(Exception ee) {
                	showParameter.getListFilterParameter().getQFilters().add(q1);
                	log.error(ee.getMessage());
				}
                break;
            	
            case "supplier":

                // The supplier lookup depends on the business type, so with no type selected it is
                // cancelled with a tip.
                DynamicObject bizType = (DynamicObject) model.getValue("biztype");
                if(bizType == null) {
                	this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "PurApplyBillPlugin_18", "scmc-pm-formplugin"));
                	e.setCancel(true);
                	return;
                }

                Long bizTypeID = (Long) bizType.getPkValue();
                // For a VMI business type, only suppliers flagged enablevmi = "1" are listed.
                if(BizCategoryHelper.isVMI(bizTypeID)) {
                	QFilter qFilter = new QFilter("enablevmi","=","1");
                	showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                
                // The purchase filter from SupplierHelper is added for every business type, on top
                // of the VMI filter when that applies.
                showParameter.getListFilterParameter().getQFilters().add(SupplierHelper.getPurchaseFilter());
                break;
             
            case "dept":
            	// Depts are limited to the org list OrgHelper returns for the header org, plus the
            	// business user's main org when a user is set, so that user's own dept stays
            	// selectable.
            	List<Long> deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
            	
            	DynamicObject user = (DynamicObject) model.getValue("bizuser");
            	if(user != null) {
            		Long userID = (Long) user.getPkValue();
            		Long deptID = UserServiceHelper.getUserMainOrgId(userID);
            		deptIDs.add(deptID);
            	}
            	
            	QFilter q6 = new QFilter("id", "in", deptIDs);
                showParameter.getListFilterParameter().getQFilters().add(q6);
            	
            	break;
            	
            // 构配件料号过滤
            case "configuredcode":
            	// Configured codes are filtered by the material's master record; with no material
            	// or master on the row, the lookup is cancelled with a tip.
            	DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
            	if(material != null && material.getDynamicObject("masterid") != null) {
                    QFilter qFilter = new QFilter("material", "=", material.getDynamicObject("masterid").getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
            	}else {
                	this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "PurApplyBillPlugin_21", "scmc-pm-formplugin"));
                	e.setCancel(true);
            	}
            	break; 
            	
			default:
                break;
        }
    }


    @Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Two independent checks against the clicked item key; any other toolbar item does
		// nothing.
		if ("openorderbillquery".equals(itemKey)) {
			this.showOpenOrderBillReport();
		}
		if("bar_billexecquery".equals(itemKey))
		{
			this.showBillExecForm();
		}
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key chooses the pre-check; cancelling args stops the operation, so
        // afterDoOperation does not run for it.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
        	case "quota":
                String billStatus = (String)this.getModel().getValue("billstatus");
                String closeStatus = (String)this.getModel().getValue("closestatus");
                // Quota ordering needs an audited bill that is not closed; for example, a saved
                // but unaudited bill, or an audited one whose closestatus is CLOSE, is refused
                // with its bill number in the tip.
                if(!StatusEnum.AUDIT.getValue().equals(billStatus) || BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
                    String billNo = (String)this.getModel().getValue("billno");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单据“%1$s”不符合配额下单条件。", "PurApplyBillPlugin_19", "scmc-pm-formplugin"), billNo));
                    args.setCancel(true);
                    return;
                }
                break;
        	case "scmcavbinvquery":
        		IDataModel model = this.getModel();
    			EntryGrid billEntry = this.getView().getControl("billentry");
    			
    			// With no rows selected, every row must have a receiving org and a material; with
    			// a selection, only the selected rows are checked. The first row that fails
    			// cancels the query.
    			int[] selectRows = billEntry.getSelectRows();
    			
    			if(selectRows.length == 0)
    			{
    				DynamicObjectCollection billEntryObjs = model.getEntryEntity("billentry");
    				// An empty or null entry collection fails the same way as a row with missing
    				// data.
    				if(CommonUtils.isNull(billEntryObjs))
    				{
    					this.getView().showTipNotification(ResManager.loadKDString("请录入“物料明细”和“收货组织”。", "PurApplyBillPlugin_20", "scmc-pm-formplugin"));
    	                args.setCancel(true);
    	                return;
    				}
                    for(DynamicObject billEntryObj : billEntryObjs)
                    {
                    	Object entryRecOrg = billEntryObj.get("entryrecorg");
                    	Object material = billEntryObj.get("material");
                    	if(CommonUtils.isNull(entryRecOrg) || CommonUtils.isNull(material))
                    	{	
                    		this.getView().showTipNotification(ResManager.loadKDString("请录入“物料明细”和“收货组织”。", "PurApplyBillPlugin_20", "scmc-pm-formplugin"));
            	            args.setCancel(true);
            	            return;
                    	}
                	}
    			}
    			else {
                    for(int selectRow : selectRows)
                    {
                    	Object entryRecOrg = model.getValue("entryrecorg",selectRow);
                    	Object material = model.getValue("material",selectRow);
                    	if(CommonUtils.isNull(entryRecOrg) || CommonUtils.isNull(material))
                    	{
                			this.getView().showTipNotification(ResManager.loadKDString("请录入“物料明细”和“收货组织”。", "PurApplyBillPlugin_20", "scmc-pm-formplugin"));
            	            args.setCancel(true);
            	            return;
                    	}
                	}
    			}
        		break;
        	case "malpurchase": // MAL订单生单
        		// The MAL pre-check is delegated to PurApplyMalHelper, after beforeMalPurchase
        		// refreshes the bill's entry rows.
        		this.beforeMalPurchase(args);
        		break;
            default:
                break;
        }
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		String operateKey = e.getOperateKey();
		// Runs after an operation completes and opens the follow-up form that matches its key.
		switch (operateKey) {
			case "quota":
				this.showQuotaPushOrderForm();
				break;
	    	case "malpurchase": // MAL订单生单
	    		this.showMalPurchase(e);
	    		break;
	    	case "showmalorder": // MAL订单按钮
	    		this.showMalOrder(e);
	    		break;
			default:
				break;
		}
	}

	private void showQuotaPushOrderForm() {

		IDataModel model = this.getModel();

		// The quota form receives the header org, the bill type and this bill's id as a
		// one-element list, plus a flag that marks the caller as a purchase application bill.
		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject billType = (DynamicObject) model.getValue("billtype");

		Map<String, Object> param = new HashMap<>(3);
		param.put("org", org.getPkValue());
		param.put("ispurapplybill", Boolean.TRUE);
		param.put("billtype", billType.getPkValue());
		param.put("billids", Collections.singletonList((Long) model.getValue("id")));
		
		FormShowParameter quotaPushOrderForm = new FormShowParameter();
		quotaPushOrderForm.setFormId("pm_quotaorder");
		quotaPushOrderForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		quotaPushOrderForm.setCustomParams(param);
		
		this.getView().showForm(quotaPushOrderForm);
	}

	/**
	 * Builds report filters from the header and the selected rows and opens the open-order report
	 * in a new main tab; with no org, only a tip is shown.
	 */
	private void showOpenOrderBillReport() {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if(org==null){
			this.showOrgTip();
			return;
		}
		FilterInfo filterInfo =new FilterInfo();
		Object reqOrgId = null;
		Object recOrgId = null;
		List<DynamicObject> materialList = new ArrayList<>();
		List<DynamicObject> supplierList = new ArrayList<>();
		List<DynamicObject> projectList = new ArrayList<>();
		Set<Object> materialIdSet = new HashSet<>(16);
		Set<Object> supplierIdSet = new HashSet<>(16);
		Set<Object> projectIdSet = new HashSet<>(16);
		// A null result (no grid) or no selection leaves the row-based filters empty, so the
		// report is filtered by header values only.
		int[] selectRows = this.getBillEntrySelectedRows();
		if(selectRows!=null && selectRows.length>0){
			for(int selectRow : selectRows)
			{
				DynamicObject material = (DynamicObject)model.getValue("material",selectRow);
				this.putMultipleDynamicObjectList(material,materialList,materialIdSet);

				DynamicObject supplier = (DynamicObject)model.getValue("supplier",selectRow);
				this.putMultipleDynamicObjectList(supplier,supplierList,supplierIdSet);

				DynamicObject entryReqOrg = (DynamicObject) model.getValue("entryreqorg",selectRow);
				Long entryReqOgrPkValue;
				// Rows with no requesting org or an org id of 0 are ignored; the others must
				// agree. Rows with org ids 101, 0 and 101 yield reqOrgId 101, while 101 and 102
				// show a tip and open no report.
				if(entryReqOrg != null && (entryReqOgrPkValue = (Long) entryReqOrg.getPkValue()) != null && 0 != entryReqOgrPkValue) {
					if(reqOrgId == null) {
						reqOrgId = entryReqOgrPkValue;
					}else if(!reqOrgId.equals(entryReqOgrPkValue)) {
						this.getView().showTipNotification(ResManager.loadKDString("请勾选需求组织相同的数据进行查询。", "PurApplyBillPlugin_16", "scmc-pm-formplugin"));
						return;
					}
				}

				DynamicObject entryRecOrg = (DynamicObject) model.getValue("entryrecorg",selectRow);
				Long entryRecOgrPkValue;
				if(entryRecOrg != null && (entryRecOgrPkValue = (Long) entryRecOrg.getPkValue()) != null && 0 != entryRecOgrPkValue) {
					if(recOrgId == null) {
						recOrgId = entryRecOgrPkValue;
					}else if(!recOrgId.equals(entryRecOgrPkValue)) {
						this.getView().showTipNotification(ResManager.loadKDString("请勾选收货组织相同的数据进行查询。", "PurApplyBillPlugin_17", "scmc-pm-formplugin"));
						return;
					}
				}

				DynamicObject project = (DynamicObject)model.getValue("project",selectRow);
				this.putMultipleDynamicObjectList(project,projectList,projectIdSet);
			}
		}
		// The header org is always filtered; business time becomes the report's end date, and each
		// remaining filter is added only when it has a value.
		filterInfo.addFilterItem("headorg", org.getPkValue());

		Date bizTime = (Date) model.getValue("biztime");
		if(bizTime!=null){
			filterInfo.addFilterItem("enddate", bizTime);
		}

		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		if(bizType!=null){
			filterInfo.addFilterItem("headbiztype", bizType.getPkValue());
		}

		if(materialList.size()>0){
			// Material, supplier and project filters take lists of distinct records built by
			// putMultipleDynamicObjectList.
			filterInfo.addFilterItem("headmaterial",materialList);
		}

		if(supplierList.size()>0){
			filterInfo.addFilterItem("headsupplier",supplierList);
		}

		if(projectList.size()>0){
			filterInfo.addFilterItem("project",projectList);
		}
		if(reqOrgId!=null) {
			filterInfo.addFilterItem("headreqorg",reqOrgId);
		}
		if(recOrgId!=null) {
			filterInfo.addFilterItem("headrecorg",recOrgId);
		}
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("pm_openorderbillrpt_new");
		ReportQueryParam queryParam = new ReportQueryParam();
		// 标记报表从单据打开
		queryParam.getCustomParam().put("isFormBill","1");
		queryParam.setFilter(filterInfo);
		parameter.setQueryParam(queryParam);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(parameter);
	}
	
	/**
	 * 基础资料去重添加
	 */
	private void putMultipleDynamicObjectList(DynamicObject object,List<DynamicObject> objectList,Set<Object> objectIdSet) {
		// Adds a record to the list only once per primary key; rows holding materials 5, 7 and 5
		// give a list of two. Null records are skipped, and the set keeps the lookup by key
		// constant-time.
		if(object==null){
			return;
		}
		if(objectIdSet.contains(object.getPkValue())){
			return;
		}
		objectList.add(object);
		objectIdSet.add(object.getPkValue());
	}
	
	/**
	 * 给录入组织赋值
	 */
	private void initNewDataEntry(Long orgId, int rowIndex) {
		
		 // Writes the header org into the row's entrypurog field.
		 IDataModel model = this.getModel();
           
         // 给录入组织赋值
         model.setValue("entrypurog", orgId, rowIndex);
	}

	/**
	 * 变更物料
	 */
	private void changeMaterial(Object oldValue,Object newValue, int rowIndex) {

		IDataModel model = this.getModel();
		// The reset and the defaults are written in init mode, and the view is refreshed field by
		// field after endInit.
		model.beginInit();
		
		// 清空后续单据体字段赋值:申请数量、采购价格、含税采购价格、税率id、含税单价、税额、税额及含税金额
        model.setValue("applyqty", this.ZERO, rowIndex);
        model.setValue("price", this.ZERO, rowIndex);
        model.setValue("priceandtax", this.ZERO, rowIndex);
        model.setValue("taxrateid", null, rowIndex);
        model.setValue("taxrate", this.ZERO, rowIndex);
        model.setValue("amount", this.ZERO, rowIndex);
        model.setValue("taxamount", this.ZERO, rowIndex);
        model.setValue("configuredcode", null, rowIndex); //清空构配件
        model.setValue("entryoperator", null, rowIndex); //清空操作员
        model.setValue("entryoperatorgroup", null, rowIndex); //清空操作员组
        model.setValue("amountandtax", this.ZERO, rowIndex);

        // A non-record new value, such as a cleared material, leaves the row with the zeroed and
        // nulled fields set above.
        if(newValue instanceof DynamicObject)
        {
        	DynamicObject material = (DynamicObject) newValue;
        	DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        	
        	// 默认税率赋值 
        	DynamicObject defaultTaxRate = MaterialHelper.getDefaultTaxRate(supplier, material);
        	// The default tax rate comes from the header supplier and the material; when none is
        	// found, taxrateid stays null and taxrate stays zero.
        	if(defaultTaxRate != null) {
        		model.setValue("taxrateid", defaultTaxRate.getPkValue(), rowIndex);
        		model.setValue("taxrate", defaultTaxRate.getBigDecimal("taxrate"), rowIndex);
        	}
        	
        	DynamicObject master = material.getDynamicObject("masterid");
        	DynamicObject org = (DynamicObject) model.getValue("org");
        	// Operator defaults need both the material's master record and the header org.
        	if(master!=null && org!=null){
	        	Long masterID = (Long) master.getPkValue();
				Long orgPkValue = (Long) org.getPkValue();
				String isUpApply = getIsUpApply(orgPkValue);
				String entityName = this.getModel().getDataEntityType().getName();
	        	// Operators are filled only when the org's parameter is "true" and the form's
	        	// entity is not pm_purplanbill; the helper is queried with just this row's master
	        	// id and may return no match.
	        	if (isUpApply.equals("true") && !entityName.equals("pm_purplanbill")) {
					Set<Long> materialIDSet = new HashSet<>();
					materialIDSet.add(masterID);
					Map<Long, Map<String, Object>> OperatorMap = PurApplyBillHelper
							.getMaterialFitOperatorNew(orgPkValue, materialIDSet);
					if (OperatorMap != null && OperatorMap.size() > 0) {
						Map<String, Object> materFitOpeInfo = OperatorMap.get(masterID);
						if (materFitOpeInfo != null) {
		        			model.setValue("entryoperator", materFitOpeInfo.get("operator"), rowIndex);
		        			model.setValue("entryoperatorgroup", materFitOpeInfo.get("operatorgroup"), rowIndex);
		        		}
					}
	        	}
        	}
        }

    	// The head total is recomputed before endInit, so totalallamount is refreshed together
    	// with the row cells below.
    	this.calcTotalAmount();
        model.endInit();
        
        IFormView view = this.getView();
        view.updateView("applyqty", rowIndex);
        view.updateView("price", rowIndex);
        view.updateView("priceandtax", rowIndex);
        view.updateView("taxrateid", rowIndex);
        view.updateView("taxrate", rowIndex);
        view.updateView("amount", rowIndex);
        view.updateView("taxamount", rowIndex);
        view.updateView("amountandtax", rowIndex);
        view.updateView("entryoperator", rowIndex);
        view.updateView("entryoperatorgroup", rowIndex);
        view.updateView("configuredcode", rowIndex);
		view.updateView("totalallamount");
        
	}
	
	/**
	 * 变更单位
	 */
	private void changeUnit(Object newValue , int rowIndex) {

		// Only a real unit record is processed; clearing the unit leaves applyqty unchanged.
		if(!(newValue instanceof DynamicObject)) {
			return;
		}

		DynamicObject unit = (DynamicObject) newValue;

		IDataModel model = this.getModel();
		BigDecimal applyQty = (BigDecimal) model.getValue("applyqty", rowIndex);

        int precision = BillQtyAndUnitHelper.getPrecision(unit); 
        int precisionaccount = BillQtyAndUnitHelper.getPrecisionType(unit);
        // The quantity is rescaled to the unit's precision using the rounding mode code from the
        // helper; with precision 2, a value of 1.2345 becomes 1.23 or 1.24 depending on that mode.
        applyQty = applyQty.setScale(precision, precisionaccount);
        
        model.beginInit();
        model.setValue("applyqty", applyQty, rowIndex);
        model.endInit();

        IFormView view = this.getView();
        view.updateView("applyqty", rowIndex);
	}
	
	/**
	 * 变更申请数量
	 */
	private void changeApplyQty(Object newValue, int rowIndex) {

		// Runs only for a numeric new value, and only when the row has both a material and a unit.
		if(!(newValue instanceof BigDecimal)) {
			return;
		}

		IDataModel model = this.getModel();

		BigDecimal applyQty = (BigDecimal) newValue;

		// 基本字段
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        
        if(material == null || unit == null) {
        	return;
        }
        
        DynamicObject master = material.getDynamicObject("masterid");
        
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);

        model.beginInit();

        // 默认把申请数量赋值到数量
        BigDecimal qty = applyQty;
        // The quantity is set directly from the application quantity; the conversions below start
        // from it.
        model.setValue("qty", qty, rowIndex);

        // 基本单位赋值:物料主档《基本单位》
        if(baseUnit == null && master != null) {
        	// An empty base unit is filled from the material master's base unit before the base
        	// quantity is computed.
        	baseUnit = master.getDynamicObject("baseunit");
        	
        	if(baseUnit != null) {
        		model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
        	}
        }
        
        if(baseUnit != null && master != null) {

	        // The base quantity converts qty from the row unit to the base unit for this master;
	        // the aux quantity converts on from that base quantity, only when an aux unit is set
	        // and the master's conversion direction allows base-to-aux.
	        Long masterId = (Long)master.getPkValue();
	        
	        // 基本数量计算转换基本单位[数量(qty)]
	        BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
	        model.setValue("baseqty", baseQty, rowIndex);
        
	        if(auxUnit != null) {
	        	
	        	String unitConvertDir = master.getString("unitconvertdir");
	        	
	        	// 基本单位转辅助单位
	            if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
	                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {	        	
	            	
	            	// 辅助数量赋值[辅助数量（auxqty）]
	            	BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
	        		model.setValue("auxqty", auxQty, rowIndex);
	            }
        	}
        }

        model.endInit();
        
        IFormView view = this.getView();
        view.updateView("qty", rowIndex);
        view.updateView("baseunit", rowIndex);
        view.updateView("baseqty", rowIndex);
        view.updateView("auxqty", rowIndex);
        
        // Amounts are recalculated after endInit, because calAmount opens its own init block.
        this.calAmount(rowIndex);
	}

	/**
	 * 变更数量时影响单价（含税价格、金额）
	 */
	private void changeQty(Object newValue, int rowIndex) {
		
		// A quantity change only recalculates the row's amounts and total; a non-numeric value is
		// ignored.
		if(!(newValue instanceof BigDecimal)) {
			return;
		}

		this.calAmount(rowIndex);
	}
	
	/**
	 * 变更辅助数量数量
	 */
	private void changeAuxQty(Object newValue, int rowIndex) {
		
		if(!(newValue instanceof BigDecimal)) {
			return;
		}

		IDataModel model = this.getModel();

        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
        
        if(material == null || auxUnit == null) {
        	return;
        }
        
        DynamicObject master = material.getDynamicObject("masterid");
        if(master != null) {
        				        
            String unitConvertDir = master.getString("unitconvertdir");
            // Handled only when the master's conversion direction is aux-to-base or both ways;
            // applyqty and qty both take the row's current qty value, then the row is
            // recalculated.
            if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir))
            {
            	model.beginInit();
            	
                BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
            	
            	// 同步到申请数量
                model.setValue("applyqty", qty, rowIndex);
                
                // 同步到数量
                model.setValue("qty", qty, rowIndex);
                
                model.endInit();
                
                IFormView view = this.getView();
                view.updateView("applyqty", rowIndex);
                view.updateView("baseqty", rowIndex);
                view.updateView("qty", rowIndex);
                
                this.calAmount(rowIndex);
            }
            
        }
	}
	
	/**
	 * 变更操作员
	 */	
	private void changeOperator(Object newValue, int rowIndex) {
		
		IDataModel model = this.getModel();
		
		// The operator group follows the selected operator's operatorgrpid; clearing the operator
		// clears the group too.
		if(newValue instanceof DynamicObject) {
			
			DynamicObject bizOperator = (DynamicObject) newValue;
			model.setValue("entryoperatorgroup", bizOperator.get("operatorgrpid"), rowIndex);
		} else {
			model.setValue("entryoperatorgroup", null, rowIndex);
		}
		
		this.getView().updateView("entryoperatorgroup", rowIndex);
	}
	
	/**
	 * 变更增值税率
	 */
	private void changeTaxRateID(Object newValue, int rowIndex) {
		
		IDataModel model = this.getModel();
		
		// A cleared tax-rate reference sets the rate to zero instead of leaving the old rate
		// behind.
		if(newValue instanceof DynamicObject) {
			
			DynamicObject taxRateID = (DynamicObject) newValue;
			model.setValue("taxrate", taxRateID.getBigDecimal("taxrate"), rowIndex);
		} else {
			model.setValue("taxrate", this.ZERO, rowIndex);
		}
		
	}
	
	/**
	 * 计算金额
	 */
	private void calAmount(int rowIndex) {

		IDataModel model = this.getModel();
		
		// istax is unboxed directly. Without a currency, both price and amount precision default
		// to 10 decimal places; otherwise they come from the currency record.
		boolean isTax = (Boolean) model.getValue("istax");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
		int currencyPricePrecision = currency == null ? 10 : currency.getInt(CUR_PRICEPRECISION);
		
		BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
		BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);
		BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", rowIndex);
		BigDecimal taxRate = (BigDecimal)model.getValue("taxrate", rowIndex);
		
		// AmountHelper.getAmount takes the quantity, both prices, the rate and the precisions, and
		// returns the derived price and amounts.
		AmountInfo amountInfo = new AmountInfo();
		amountInfo.setTax(isTax);
		amountInfo.setQty(qty);
		amountInfo.setPrice(price);
		amountInfo.setPriceAndTax(priceAndTax);
		amountInfo.setTaxRate(taxRate);
		amountInfo.setSettlePricePrecision(currencyPricePrecision);
		amountInfo.setSettleAmtPrecision(currencyAmtPrecision);
		
		amountInfo = AmountHelper.getAmount(amountInfo);
		
		model.beginInit();
		// Whichever price the user enters is kept: with tax-inclusive pricing the ex-tax price is
		// written back, otherwise the tax-inclusive price is.
		if (isTax) {
			model.setValue("price", amountInfo.getPrice(), rowIndex);
		}else{
			model.setValue("priceandtax", amountInfo.getPriceAndTax(), rowIndex);
		}
		
		BigDecimal amountAndTax = amountInfo.getAmountAndTax();
		model.setValue("amount", amountInfo.getAmount(), rowIndex);
		model.setValue("taxamount", amountInfo.getTaxAmount(), rowIndex);
		model.setValue("amountandtax", amountAndTax, rowIndex);

		model.endInit();

        IFormView view = this.getView();
		
        view.updateView("price", rowIndex);
        view.updateView("priceandtax", rowIndex);
        view.updateView("amount", rowIndex);
        view.updateView("taxamount", rowIndex);
        view.updateView("amountandtax", rowIndex);
        
        this.calcTotalAmount();
	}
	
	/**
	 * 币种或含税变更时重算全部分录金额
	 */
	private void calAllAmount() {
		
		IDataModel model = this.getModel();
		
		boolean isTax = (Boolean) model.getValue("istax");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
		int currencyPricePrecision = currency == null ? 10 : currency.getInt(CUR_PRICEPRECISION);

		// With no rows, only the head total is refreshed.
		DynamicObjectCollection entrys = (DynamicObjectCollection) model.getDataEntity(true).getDynamicObjectCollection("billentry");
		if(entrys == null || entrys.isEmpty()) {
			this.calcTotalAmount();
			return;
		}
		
        // Property handles are taken from the first row's type and reused for every row, because
        // all rows of billentry share one type.
        DataEntityPropertyCollection properties = ((DynamicObject) entrys.get(0))
                .getDynamicObjectType().getProperties();
        
        DynamicProperty qtyP = (DynamicProperty) properties.get("qty");
        DynamicProperty priceP = (DynamicProperty) properties.get("price");
        DynamicProperty priceAndTaxP = (DynamicProperty) properties.get("priceandtax");
        DynamicProperty taxRateP = (DynamicProperty) properties.get("taxrate");
        
        DynamicProperty amountP = (DynamicProperty) properties.get("amount");
        DynamicProperty taxAmountP = (DynamicProperty) properties.get("taxamount");
        DynamicProperty amountAndTaxP = (DynamicProperty) properties.get("amountandtax");
        
        model.beginInit();

		BigDecimal qty;
		BigDecimal price;
		BigDecimal priceAndTax;
		BigDecimal taxRate;

        // Values are read and written with getValueFast and setValueFast on the entry objects
        // rather than through model.setValue, so the per-field change handling of propertyChanged
        // is not run for each cell.
        for(DynamicObject entry: entrys ){
			qty = (BigDecimal) qtyP.getValueFast(entry);
			price = (BigDecimal)priceP.getValueFast(entry);
			priceAndTax = (BigDecimal)priceAndTaxP.getValueFast(entry);
			taxRate = (BigDecimal)taxRateP.getValueFast(entry);
			
			AmountInfo amountInfo = new AmountInfo();
			amountInfo.setTax(isTax);
			amountInfo.setQty(qty);
			amountInfo.setPrice(price);
			amountInfo.setPriceAndTax(priceAndTax);
			amountInfo.setTaxRate(taxRate);
			amountInfo.setSettlePricePrecision(currencyPricePrecision);
			amountInfo.setSettleAmtPrecision(currencyAmtPrecision);
			
			amountInfo = AmountHelper.getAmount(amountInfo);
			
			if (isTax) {
				priceP.setValueFast(entry, amountInfo.getPrice());
			}else{
				priceAndTaxP.setValueFast(entry, amountInfo.getPriceAndTax());
			}
			
			amountP.setValueFast(entry, amountInfo.getAmount());
			taxAmountP.setValueFast(entry, amountInfo.getTaxAmount());
			amountAndTaxP.setValueFast(entry, amountInfo.getAmountAndTax());
		}
        
		model.endInit();
		// Because the cells were written directly on the entities, the whole entry grid is
		// refreshed at once.
		this.getView().updateView("billentry");
		
		this.calcTotalAmount();
	}
	
	/**
	 * 重新计算合计金额
	 * totalallamount 价税合计汇总
	 */
	private void calcTotalAmount() {
		
		IDataModel model = this.getModel();
		
		// The mapping pairs the head field totalallamount with the entry field amountandtax; every
		// head key the helper returns is written back through the model.
		Map<String, String> fieldMapping = new HashMap<String, String>(2);
		fieldMapping.put("totalallamount", "amountandtax");
		
		Map<String, BigDecimal> amountMap = AmountHelper.calcTotalAmount(
				model.getDataEntity(true), fieldMapping);
		
		for(Map.Entry<String, BigDecimal> entry : amountMap.entrySet()) {
			model.setValue(entry.getKey(), entry.getValue());
		}
		
	}
	
	/**
	 * 根据组织获取采购组
	 * 
	 * @param orgId
	 */
	private List<Long> getOperatorGroupByOrg(long orgId) {

		// Returns null rather than an empty list when no group matches.
		List<Long> operatorGroupList = null;

		// Groups must be visible to the org as base data, be of the purchase group type and be
		// enabled.
		QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", Long.valueOf(orgId));
		QFilter q2 = new QFilter("operatorgrouptype", "in", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
		QFilter q3 = new QFilter("enable", "in", EnableStatusEnum.ENABLE.getValue());

		// The result map is keyed by primary key and read through the cache; only the non-null
		// group ids are collected.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
			"bd_operatorgroup", "id,createorg,operatorgrouptype,enable", new QFilter[] { q1, q2, q3 });

		if (map != null && map.size() > 0) {
			operatorGroupList = new ArrayList<Long>(map.size());
			for (DynamicObject dyn : map.values()) {
				if (dyn != null) {
					operatorGroupList.add((Long) dyn.getPkValue());
				}
			}
		}

		return operatorGroupList;
	}
	

	/**
	 * 提示用户选择组织
	 */
	private void showOrgTip() {
		
		// The tip names the org field by its localized display name from the entity metadata, so
		// the message follows the form's labels.
		String localeValue = ((IDataEntityProperty) this.getModel().getDataEntityType().getProperties().get("org"))
				.getDisplayName().getLocaleValue();
		this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择%s。", "PurApplyBillPlugin_15", "scmc-pm-formplugin"), localeValue));
	}
	
	/**
	 * 业务联系人变更事件
	 */
	private void changeBizuser(Object newValue) {
		
		// Dept follows the new business user's main org; clearing the user, or a user without a
		// primary key, sets dept to null.
		Long deptID = null;
		this.getModel().beginInit();
		
		if(newValue instanceof DynamicObject) {
			DynamicObject bizuser = (DynamicObject) newValue;
			
			Long userID = (Long) bizuser.getPkValue();
			if(userID != null) {
				// 由业务联系人回写主页信息
				deptID = UserServiceHelper.getUserMainOrgId(userID); // 所属部门
			}
		}
		
		this.getModel().endInit();
		this.getView().updateView("bizuser");
		
		this.getModel().setValue("dept", deptID);
	}
	
	/**
	 * 明细-MAL订单按钮逻辑
	 * 
	 */
	private void showMalOrder(AfterDoOperationEventArgs e) {
		// The helper may return null, in which case no form is opened.
		FormShowParameter showParameter = PurApplyMalHelper.getMalOrderShowParameter(e);
		if(showParameter != null)
		{
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 明细-MAL采购订单按钮逻辑
	 * 
	 */
	private void beforeMalPurchase(BeforeDoOperationEventArgs args) {
		IDataModel model = getModel();
		// The in-memory entry rows are swapped for the ones that loadReferenceData returns for the
		// same type and primary key, when it returns any, before the helper checks the selected
		// rows.
		DynamicObject bill = (DynamicObject) model.getDataEntity(true);
		
		// 重新加载前端数据，获取最新的表单数据
		DynamicObject newData = (DynamicObject) model.loadReferenceData(bill.getDynamicObjectType(), bill.getPkValue());
		if (newData != null) {
			bill.set("billentry", newData.getDynamicObjectCollection("billentry"));
		}
		
		PurApplyMalHelper.beforeMalPurchase(args, bill, this.getBillEntrySelectedRows());
	}
	
	/**
	 * 明细-MAL采购订单按钮逻辑
	 * 
	 */
	private void showMalPurchase(AfterDoOperationEventArgs e) {
		// Opens the MAL purchase form only when the helper builds a show parameter for this
		// operation.
		FormShowParameter showParameter = PurApplyMalHelper.getMalPurchaseShowParameter(e);
		if(showParameter != null)
		{		
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Returns null when the form has no billentry grid; callers must allow for that.
	 */
	private int[] getBillEntrySelectedRows() {
		EntryGrid entryGrid = (EntryGrid) this.getControl("billentry");
		if (entryGrid != null) {
			return entryGrid.getSelectRows();
		}
		return null;
	}

    private void showBillExecForm()
    {
        IDataModel model = this.getView().getModel();
        // The bill id is turned into a string and back into a Long for the one-element selectbill
        // filter.
        String billId = String.valueOf(model.getValue("id"));
        String org = String.valueOf(((DynamicObject)model.getValue("org")).get("id"));
        Object fromDate = model.getValue("biztime");
	        List<Long> ids = new ArrayList<>(1);
	        ids.add(Long.valueOf(billId));

	        ReportShowParameter formParam = new ReportShowParameter();
	        formParam.setFormId(BILLEXECRPT);
	        formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	        
	        ReportQueryParam queryParam = new ReportQueryParam();
	        FilterInfo filter = queryParam.getFilter();
	        filter.addFilterItem("selectbill", ids);
	        filter.addFilterItem("headorg", org);
	        // Start and end date are both the business time, so the execution report covers that
	        // single date for this bill and org.
	        filter.addFilterItem("startdate", fromDate);
	        filter.addFilterItem("enddate", fromDate);
	        formParam.setQueryParam(queryParam);
	        this.getView().showForm(formParam);
    }

    /**
     * Returns "true" or "false" for the org's purapplyfitoperator parameter, which decides whether
     * changeMaterial fills in operators.
     */
    private String getIsUpApply(Long orgPkValue) {
    	
    	// 优先取页面缓存，减少取参数执行次数
    	String isUpApply = this.getView().getPageCache().get(orgPkValue+"isUpApplyObj");
		// Results are cached per org under the org id followed by isUpApplyObj (org 100 gives key
		// 100isUpApplyObj), so the parameter is read once per org for this page.
		if(isUpApply == null) {
			Object isUpApplyObj = AppParameterHelper.getPmAppParameter(orgPkValue,"purapplyfitoperator");
			// Only a Boolean true counts; null or any other type is stored as "false".
			if (isUpApplyObj instanceof Boolean && (Boolean)isUpApplyObj) 
			{
				isUpApply = "true";
			}
			else 
			{
				isUpApply = "false";
			}
			
			this.getView().getPageCache().put(orgPkValue+"isUpApplyObj",isUpApply);
		}
		
		return isUpApply;
	}

	
}
