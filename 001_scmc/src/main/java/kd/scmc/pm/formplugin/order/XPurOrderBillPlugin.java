/*
 * Drives the editing rules of a purchase-order change bill with a header and three entries:
 * material detail (billentry), payment plan (purbillentry_pay) and delivery plan
 * (purbillentry_deliver). Header fields are locked except a fixed list. Each entry row carries a
 * change type (update, cancel or add-new), and field locking follows that type whenever data
 * binds, a row is marked for change, deleted or added. Delete-row is turned into marking the row
 * cancelled, except for newly added rows. Amounts of cancelled material rows are summed in the
 * page cache and added back to the header totals on the next modify_entry. Row clicks switch the
 * modify and delete buttons, and a line-type change on a new row asks for confirmation, with the
 * row index and old value carried through the confirm callback and the page cache.
 */
package kd.scmc.pm.formplugin.order;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.MetaDataHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * 采购订单变更交互插件
 */

public class XPurOrderBillPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener, EntryGridBindDataListener {

	public static final Log logger = LogFactory.getLog(XPurOrderBillPlugin.class);

	//变更供应组织字符标识
	public static final String BTN_CHANGEORG = "changeorg";
	//变更供应商字符标识
	public static final String BTN_CHANGESUPPLIER = "changesupplier";
	//变更物料明细行
	public static final String BTN_MODIFY_ENTRY = "modify_entry";
	//变更付款
	public static final String BTN_MODIFY_PAY = "modify_pay";
	//变更交货
	public static final String BTN_MODIFY_DELIVER = "modify_deliver";
	//物料明细删除行
	public static final String BTN_DELETEROW_ENTRY = "deleterow";
	//付款计划删除行
	public static final String BTN_DELETEROW_PAY = "deleterow_pay";
	//交货计划删除行
	public static final String BTN_DELETEROW_DELIVER = "deleterow_deliver";
	//查看变更日志下MdJSON
	public static final String BTN_SEELOG = "seelog";
	
	/**
	 * Callback id that changeLineType passes to the confirm box; confirmCallBack matches it to
	 * handle the answer.
	 */
	private static final String CONFIRM_LINETYPE = "confirm_linetype";
	/**
	 * Page-cache key holding the old line type's primary key as a string, between the confirm
	 * prompt and its callback. It holds null when the row had no line type before.
	 */
	private static final String CACHE_LINETYPE = "cache_linetype";

	//付款计划-预付时点: 采购合同
	private static final String PRETIMEPOINT_CONM = "A";
	/**
	 * Compared with a payment row's paysrcbillentity. Together with PRETIMEPOINT_CONM it decides
	 * whether setPreTimePoint locks payrate and payamount and whether beforeDeleteRow refuses the
	 * delete.
	 */
	private static final String CONM_PURCONTRACT = "conm_purcontract";

	/**
	 * Header fields that are re-enabled after every non-entry property has been disabled in
	 * entryGridBindData and afterBindData.
	 */
	private String[] xpurfields ={"biztime","reason","comment","provideraddress","providerlinkman",
			"operator","dept","linkman","address"};
	/**
	 * Material-entry fields left editable on an updated row. getDifferentFromString turns this
	 * list into its complement, and that complement is what gets disabled.
	 */
	private String[] entryfields ={"qty","auxqty","price","taxrate","priceandtax","entrycomment","iscontrolqty","receiveratedown","receiverateup"};
	/**
	 * Editable set used in place of entryfields when the header's inputamount is true. It keeps
	 * amount, amountandtax, taxrateid and the discount fields open, and price, taxrate and
	 * priceandtax fall into the disabled complement.
	 */
	private String[] entrybackfields ={"qty","auxqty","taxrateid","entrycomment","amount","amountandtax","iscontrolqty","receiveratedown","receiverateup","discountrate","discounttype"};
	/**
	 * Payment-plan fields left editable on a row marked as updated.
	 */
	private String[] payEntryfields ={"payname","paydate","payrate","payamount"};
	/**
	 * Delivery-plan fields left editable on a row marked as updated.
	 */
	private String[] deliverEntryfields ={"plandeliverdate","planqty","plancomment"};
	
	/**
	 * Row clicks are hooked on all three grids so entryRowClick can switch the modify/delete
	 * buttons. Only the material grid gets a data-bind listener here; the payment grid gets one in
	 * beforeBindData. Each null check skips a grid that the form layout does not contain.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//物料明细分录添加列表行单击事件
		EntryGrid entryGrid = this.getView().getControl("billentry");
		if(null != entryGrid) {
			entryGrid.addRowClickListener(this);
			//注册对外部控件的数据绑定事件，并设置控制可编辑
			entryGrid.addDataBindListener(this);
		}
		//付款计划
		EntryGrid payEntryGrid = this.getView().getControl("purbillentry_pay");
		if(null != payEntryGrid) {
			payEntryGrid.addRowClickListener(this);
		}
		//交货计划
		EntryGrid deliverEntryGrid = this.getView().getControl("purbillentry_deliver");
		if(null != deliverEntryGrid) {
			deliverEntryGrid.addRowClickListener(this);
		}
	}

	/**
	* 注册付款计划控件的数据绑定事件
	*/
	public void beforeBindData(EventObject e) {
		// With this listener, entryGridBindData also runs for payment-plan rows as they are
		// rendered, so setPreTimePoint is applied to them.
		super.beforeBindData(e);
		EntryGrid entryGrid = this.getView().getControl("purbillentry_pay");
		if(null != entryGrid) {
			entryGrid.addDataBindListener(this);
		}
	}
	
	/**
	 * Runs for each batch of rows a grid binds and re-applies the locks that afterBindData set,
	 * because a bind can render rows again. Each row index is checked against the material entry's
	 * change type. When the source is the payment grid, the index is also checked against
	 * payentrychangetype.
	 */
	public void entryGridBindData(EntryGridBindDataEvent e) {
		//给所有字段设置不可编辑
		IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
		// Disabling all header properties first and only then enabling xpurfields leaves exactly
		// those header fields editable; reversing the two calls would lock them too.
		this.getView().setEnable(Boolean.FALSE, MetaDataHelper.getAllPropertyNameNoEntry(dt));
		this.getView().setEnable(Boolean.TRUE, xpurfields);
		
		//单据体物料明细所有的字段不可编辑.除了可编辑字段
		String[] BillEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
		String[] BillEntry2=entryfields;
		String[] BillEntry3=getDifferentFromString(BillEntry1,BillEntry2);
		
		for(RowDataEntity row:e.getRows()) {
			int i = row.getRowIndex();
            //变更的分录可编辑
			if(ChangeTypeEnum.UPDATE.getValue().equals(getModel().getValue("entrychangetype", i))) {
				Boolean inputMount = (Boolean) getModel().getValue("inputamount");
				// inputamount is a header value, so once it is true the swapped complement of
				// entrybackfields is used for this row and for every later updated row.
				if(inputMount)
					BillEntry3 = getDifferentFromString(BillEntry1,entrybackfields);
				this.getView().setEnable(Boolean.FALSE, i, BillEntry3);
			}else if(ChangeTypeEnum.CANCEL.getValue().equals(getModel().getValue("entrychangetype", i))) {
				//作废的分录不可编辑
				this.getView().setEnable(Boolean.FALSE, i, BillEntry1);
            }
			
			//付款计划可编辑
  			String  changeType = (e.getSource() instanceof EntryGrid && "purbillentry_pay".equals(((EntryGrid) e.getSource()).getKey())) ? (String) this.getModel().getValue("payentrychangetype", i) : null;
  	    	//可编辑字段：付款计划名称、付款日期、付款比例、付款金额（预付时点=采购合同时，付款比例、付款金额为不可编辑，预付勾选为否后可以修改）
			if(ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
		    	 setPreTimePoint(i);
			}
		}
	}
	
	/**
	 * 单据打开时给各分录设置字段可否编辑
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Empty rows are removed before the row counts below are read, so the loops do not visit
		// blank rows.
		this.getModel().clearNoDataRow();
		this.getModel().forceClearNoDataRow();
		//给所有字段设置不可编辑
		IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
		this.getView().setEnable(Boolean.FALSE, MetaDataHelper.getAllPropertyNameNoEntry(dt));
		this.getView().setEnable(Boolean.TRUE, xpurfields);
		
		//单据体物料明细所有的字段不可编辑.除了可编辑字段
		String[] BillEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
		String[] BillEntry3=getDifferentFromString(BillEntry1,entryfields);
		
		EntryGrid entryGrid = this.getControl("billentry");
		// The trace span covers only the material-entry locking pass.
		try(TraceSpan span = Tracer.create("XPurOrderBillPlugin", "afterBindData")) {
			if(null != entryGrid) {
               	EntryData entryData = entryGrid.getEntryData();
               	// Only the grid's loaded page is processed, rows start up to end exclusive. Rows
               	// on other pages are locked by entryGridBindData when they bind. With no pages,
               	// nothing runs.
               	int pageCount = entryData.getPageCount();
               	if (pageCount > 0) {
					int start = entryData.getStartIndex();
					int end = entryData.getEndIndex();
					for (int i = start; i < end; i++) {
	    				if(ChangeTypeEnum.UPDATE.getValue().equals(getModel().getValue("entrychangetype", i))) {
	    					Boolean inputMount = (Boolean) getModel().getValue("inputamount");
	    					if( inputMount)
	    						BillEntry3=getDifferentFromString(BillEntry1,entrybackfields);
	    					this.getView().setEnable(Boolean.FALSE, i, BillEntry3);
						}else if(ChangeTypeEnum.CANCEL.getValue().equals(getModel().getValue("entrychangetype", i))) {
							this.getView().setEnable(Boolean.FALSE, i, BillEntry1);
						}
					}
               	}
			}
		}
		
		//付款计划
		int payEntryCount = getModel().getEntryRowCount("purbillentry_pay");
		//单据体--付款计划实体所有的字段不可编辑.除了可编辑字段
		String[] payEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_pay");
		String[] payEntry3=getDifferentFromString(payEntry1,payEntryfields);
		for (int i = 0; i < payEntryCount ; i++) {
			
			String  changeType = (String) this.getModel().getValue("payentrychangetype", i);
  	    	//可编辑字段：付款计划名称、付款日期、付款比例、付款金额（预付时点=采购合同时，付款比例、付款金额为不可编辑，预付勾选为否后可以修改）
			if(ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
				this.getView().setEnable(Boolean.FALSE, i, payEntry3);
			}
		    setPreTimePoint(i);
		}
				
		//交货计划
		int deliverEntryCount = getModel().getEntryRowCount("purbillentry_deliver");
		//单据体--交货计划实体所有的字段不可编辑.除了可编辑字段
		String[] deliverEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_deliver");
		String[] deliverEntry3=getDifferentFromString(deliverEntry1,deliverEntryfields);
		for (int i = 0; i < deliverEntryCount ; i++) {
			
			String  changeType = (String) this.getModel().getValue("delentrychangetype", i);
  	    	//可编辑字段：计划交货日期,数量,行备注
			if(ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
				this.getView().setEnable(Boolean.FALSE, i, deliverEntry3);
			}
		}
		
		// Hides whatever getUnVisibleField returns after all the locking is done.
		this.getView().setVisible(Boolean.FALSE, getUnVisibleField());
	}

	
	/**
	 * After unaudit the whole view is refreshed. After changedetail the change log for this bill
	 * is shown in a modal form.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		if( afterDoOperationEventArgs.getSource() instanceof EntityOperate){
			if( "unaudit".equals(((EntityOperate)afterDoOperationEventArgs.getSource()).getOperateKey())){
				//刷新界面
				this.getView().updateView();
			}
			if( "changedetail".equals(((EntityOperate)afterDoOperationEventArgs.getSource()).getOperateKey())){
				IDataModel bill = this.getModel();
				Long sourceID = (Long) bill.getValue("sourceid");
				String version = (String) bill.getValue("version");
				// The log row must match three values: the source bill id, this change bill's id
				// and the source bill's version.
				QFilter qFilter1 = new QFilter("srcbillid", "=", sourceID);
    			QFilter qFilter2 = new QFilter("xbillid", "=", bill.getValue("id"));
    			QFilter qFilter3 = new QFilter("srcbillversion", "=", version);
				DynamicObject xPurOrderBillLog = BusinessDataServiceHelper.loadSingleFromCache("pm_xpurorderbilllog",new QFilter[]{qFilter1,qFilter2,qFilter3});
				// No matching log gives a tip and stops, so the form is never opened with a null
				// JSON.
				if(xPurOrderBillLog == null){
					this.getView().showTipNotification(ResManager.loadKDString("没有变更日志", "XPurOrderBillPlugin_0", "scmc-pm-formplugin", new Object[0]));
			    	return;
				}
				String xMDJson = (String) xPurOrderBillLog.get("xmdjson_tag");
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("pm_mdlogshow");
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setCaption("");
				// The log's xmdjson_tag text is handed to pm_mdlogshow under the custom parameter
				// mdlog.
				fsp.setCustomParam("mdlog", xMDJson);
				this.getView().showForm(fsp);
				
			}
		}
	}
	
	/**
	 * Handles the modify operations and save/submit before they run. super is called last, so this
	 * logic (including setCancel) comes first.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if(args.getSource() instanceof EntityOperate){
			String operateKey = ((EntityOperate)args.getSource()).getOperateKey();
			IDataModel bill=this.getModel();
			IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
			if("modify_entry".equals(operateKey)){
				//合计加回已删除行的金额
				BigDecimal totalAmount = (BigDecimal) bill.getValue("totalamount");
				BigDecimal totalTaxAmount = (BigDecimal) bill.getValue("totaltaxamount");
				BigDecimal totalAllAmount = (BigDecimal) bill.getValue("totalallamount");
				IPageCache pageCache = getPageCache();
				String deleteAmountCache = pageCache.get("deleteamount");
				String deleteTaxAmountCache = pageCache.get("deletetaxamount");
				String deleteAllAmountCache = pageCache.get("deleteallamount");
				// All three cache entries must be non-blank. They are removed after use so the
				// same cancelled amounts are added back only once.
				if(StringUtils.isNotBlank(deleteAmountCache) && StringUtils.isNotBlank(deleteTaxAmountCache)
						&& StringUtils.isNotBlank(deleteAllAmountCache)){
					totalAmount = totalAmount.add(new BigDecimal(deleteAmountCache));
					totalTaxAmount = totalTaxAmount.add(new BigDecimal(deleteTaxAmountCache));
					totalAllAmount = totalAllAmount.add(new BigDecimal(deleteAllAmountCache));
					bill.setValue("totalamount", totalAmount);
					bill.setValue("totaltaxamount", totalTaxAmount);
					bill.setValue("totalallamount", totalAllAmount);
					pageCache.remove("deleteamount");
					pageCache.remove("deletetaxamount");
					pageCache.remove("deleteallamount");
				}
							
				EntryGrid entryGrid = this.getView().getControl("billentry");
				int [] rows=entryGrid.getSelectRows();
				// With no row selected the operation is cancelled and a tip is shown, so no row is
				// marked.
				if(rows.length==0){
					this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "XPurOrderBillPlugin_3", "scmc-pm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			    // Each selected row is marked UPDATE. entryGridBindData and afterBindData key
			    // their locking on this mark.
			    for(int i=0;i<rows.length;i++){
			    	//将选中行标记为变更
			    	bill.setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
			    }
			    String[] BillEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
			    String[] BillEntry2=entryfields;
			    String[] BillEntry3=getDifferentFromString(BillEntry1, entryfields);
			    Boolean inputMount = (Boolean) getModel().getValue("inputamount");
			    // The amount-entry field set is used only when inputamount is true and the page
			    // cache's inputamount entry is "1"; otherwise the price-based entryfields apply.
			    if( inputMount &&"1".equals(getPageCache().get("inputamount"))){
			    	BillEntry3=getDifferentFromString(BillEntry1,entrybackfields);
				    BillEntry2=entrybackfields;
			    }
			    // For each row the complement is disabled first and the editable set enabled
			    // after, so a field in both ends up enabled. Delete is then enabled and modify
			    // disabled.
			    for(int i=0;i<rows.length;i++){
			    	this.getView().setEnable(Boolean.FALSE, rows[i], BillEntry3);
			    	this.getView().setEnable(Boolean.TRUE, rows[i],BillEntry2);
			    }
			    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_ENTRY});
			    this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_ENTRY});
		
			}else if("modify_pay".equals(operateKey)){
				EntryGrid entryGrid = this.getView().getControl("purbillentry_pay");
				int [] rows=entryGrid.getSelectRows();
				if(rows.length==0){
					this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "XPurOrderBillPlugin_3", "scmc-pm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				for(int i=0;i<rows.length;i++){
			    	//将选中行标记为变更
			    	bill.setValue("payentrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
			    }
				// After marking, the payment-plan amounts are recalculated for the view through
				// AmountPlanHelper, using the entity's payment-plan settings.
				AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(getView().getEntityId()), getView());
				//单据体--付款计划实体所有的字段不可编辑.除了可编辑字段
	    		String[] payEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_pay");
	    		String[] payEntry3=getDifferentFromString(payEntry1,payEntryfields);
	    		for(int i=0;i<rows.length;i++){
	    			this.getView().setEnable(Boolean.FALSE, rows[i], payEntry3);
	    			this.getView().setEnable(Boolean.TRUE, rows[i],payEntryfields);
	    			// setPreTimePoint runs after payEntryfields is enabled so it can re-lock
	    			// payrate and payamount on contract prepay rows; called before, it would be
	    			// overridden.
	    			setPreTimePoint(rows[i]);
				}
	    		this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_PAY});
		    	this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_PAY});
	    		
			}else if("modify_deliver".equals(operateKey)){
				EntryGrid entryGrid = this.getView().getControl("purbillentry_deliver");
				int [] rows=entryGrid.getSelectRows();
				if(rows.length==0){
					this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "XPurOrderBillPlugin_3", "scmc-pm-formplugin", new Object[0]));
					args.setCancel(true);
				return;
				}
				// Selected delivery rows are marked UPDATE and unlocked for plan date, quantity
				// and comment only.
				for(int i=0;i<rows.length;i++){
				    	//将选中行标记为变更
				    	bill.setValue("delentrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
				}
				//单据体--交货计划实体所有的字段不可编辑.除了可编辑字段
	    		String[] deliverEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_deliver");
	    		String[] deliverEntry3=getDifferentFromString(deliverEntry1,deliverEntryfields);
	    		for(int i=0;i<rows.length;i++){
	    			this.getView().setEnable(Boolean.FALSE, rows[i], deliverEntry3);
	    			this.getView().setEnable(Boolean.TRUE, rows[i],deliverEntryfields);
				}
	    		 this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_DELIVER});
				 this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_DELIVER});
	    		    
			}else if ("save".equalsIgnoreCase(operateKey) ||
					"submit".equalsIgnoreCase(operateKey)) {
				// On save or submit each material row's amountup is aligned to its amountandtax
				// unless iscontrolamountup is set. For example, amountandtax 113 with amountup 100
				// and the flag false sets amountup to 113. Rows with a null in either value are
				// left alone.
				DynamicObject dataEntity = getModel().getDataEntity(true);
				DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
				if (billEntrys == null || billEntrys.isEmpty()) {
					return;
				}
				for (DynamicObject entry : billEntrys) {
					BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
					BigDecimal amountUp = entry.getBigDecimal("amountup");
					boolean isControlAmountUp = entry.getBoolean("iscontrolamountup");
					if (amountAndTax == null || amountUp == null || isControlAmountUp || amountUp.compareTo(amountAndTax) == 0) {
						continue;
					}
					entry.set("amountup", amountAndTax);
				}
			}
		}
		super.beforeDoOperation(args);	
	}
	
    /**
     * Deletes of more than one row at once are cancelled. For a single row: an UPDATE row is
     * marked cancelled and the real delete is cancelled, an ADDNEW row is really removed, and any
     * other row is refused.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e){
    	super.beforeDeleteRow(e);
    	IDataModel bill=this.getModel();
    	String entryName=e.getEntryProp().getName();
    	IDataEntityType dt = getModel().getDataEntity().getDataEntityType();

		int[] rows = e.getRowIndexs();
		if(rows.length > 1) {
			e.setCancel(true);
			return;
		}
    	
    	if("billentry".equals(entryName)){
    		if(ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("entrychangetype", e.getRowIndexs()[0]))){
    			// An updated material row that already has received, invoiced or payable quantity
    			// above zero cannot be cancelled. The tip shows the row number counted from 1.
    			if(((BigDecimal)this.getModel().getValue("receivebaseqty", e.getRowIndexs()[0])).doubleValue()>0
						||((BigDecimal)this.getModel().getValue("invbaseqty", e.getRowIndexs()[0])).doubleValue()>0
						||((BigDecimal)this.getModel().getValue("payablepriceqty", e.getRowIndexs()[0])).doubleValue()>0){
    				getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行物料明细已经发生业务，不能删除。", "XPurOrderBillPlugin_1", "scmc-pm-formplugin", new Object[0]),e.getRowIndexs()[0]+1));
    			}else{
    				// The running totals of cancelled amounts are read from the page cache, this
    				// row's amount, taxamount and amountandtax are added, and the totals are
    				// written back as strings. For example, a cached 200 plus a row amount of 50
    				// stores 250.
    				IPageCache pageCache = getPageCache();
    				BigDecimal deleteAmount = BigDecimalUtil.getNotNull(pageCache.get("deleteamount"));
    				BigDecimal deleteTaxAmount = BigDecimalUtil.getNotNull(pageCache.get("deletetaxamount"));
    				BigDecimal deleteAllAmount = BigDecimalUtil.getNotNull(pageCache.get("deleteallamount"));
    				// The row becomes CANCEL and all its fields are locked. Delete is disabled and
    				// modify enabled, so the row can be reopened through modify_entry.
    				bill.setValue("entrychangetype", ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);
    				this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_ENTRY});
    				this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_ENTRY});
    				
    				String[] BillEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
	    			for(int i=0;i<rows.length;i++){
	    				this.getView().setEnable(Boolean.FALSE, rows[i], BillEntry1);
	    				//累计作废行的金额
	    				deleteAmount = deleteAmount.add((BigDecimal)bill.getValue("amount",rows[i]));
	    				deleteTaxAmount = deleteTaxAmount.add((BigDecimal)bill.getValue("taxamount",rows[i]));
	    				deleteAllAmount = deleteAllAmount.add((BigDecimal)bill.getValue("amountandtax",rows[i]));
					}
	    			pageCache.put("deleteamount", deleteAmount.toString());
	    			pageCache.put("deletetaxamount", deleteTaxAmount.toString());
	    			pageCache.put("deleteallamount", deleteAllAmount.toString());
    			}
    			e.setCancel(true);
    		}else if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("entrychangetype", e.getRowIndexs()[0]))){
    			// The event is not cancelled here, so an added row is actually removed and not
    			// cancelled.
    			this.getView().setEnable(Boolean.FALSE,e.getRowIndexs()[0], new String[]{ "entrychangetype"});
    		}else{
    			e.setCancel(true);
    		}
    	}else if("purbillentry_pay".equals(entryName)){
    		//付款计划实体的作废和删除行操作
    		if(ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("payentrychangetype", e.getRowIndexs()[0]))){
    			//只有已付款金额为0，才能作废
    			if (((BigDecimal) this.getModel().getValue("paidamount", e.getRowIndexs()[0])).doubleValue() > 0) {
    				bill.setValue("payentrychangetype",ChangeTypeEnum.UPDATE.getValue(), e.getRowIndexs()[0]);
    				getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行付款计划已发生业务，无法删除。", "XPurOrderBillPlugin_2", "scmc-pm-formplugin", new Object[0]),e.getRowIndexs()[0]+1));
    			}else if(!StringUtils.isEmpty((String)this.getModel().getValue("pretimepoint", e.getRowIndexs()[0])) && PRETIMEPOINT_CONM.equals(this.getModel().getValue("pretimepoint", e.getRowIndexs()[0])) &&
    					!StringUtils.isEmpty((String)this.getModel().getValue("paysrcbillentity", e.getRowIndexs()[0])) && CONM_PURCONTRACT.equals(this.getModel().getValue("paysrcbillentity", e.getRowIndexs()[0]))){
    				bill.setValue("payentrychangetype",ChangeTypeEnum.UPDATE.getValue(), e.getRowIndexs()[0]);
    				getView().showTipNotification(String.format(ResManager.loadKDString("付款计划预付时点为采购合同不能删行。", "XPurOrderBillPlugin_5", "scmc-pm-formplugin", new Object[0])));
    				
    			}else{
    				// Otherwise the row is marked CANCEL and its fields locked, apart from the
    				// change-type column, which is enabled again.
    				bill.setValue("payentrychangetype",ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);
    				this.getView().setEnable(Boolean.TRUE, e.getRowIndexs()[0], new String[]{"payentrychangetype"});
        			this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_PAY});
        			this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_PAY});
        			String[] payEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_pay");
        			for(int i=0;i<rows.length;i++){
        				this.getView().setEnable(Boolean.FALSE, rows[i],payEntry1);
    				}
    			}
    			e.setCancel(true);
    		}else if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("payentrychangetype", e.getRowIndexs()[0]))){
    			this.getView().setEnable(Boolean.FALSE,e.getRowIndexs()[0], new String[]{ "payentrychangetype"});
    		}else{
    			e.setCancel(true);
    		}
    		// The payment-plan amounts are recalculated after every payment-row branch, including
    		// the refused ones.
    		AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(getView().getEntityId()), getView());
    	}else if("purbillentry_deliver".equals(entryName)){
    		//交货计划实体的作废和删除行操作
    		if(ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("delentrychangetype", e.getRowIndexs()[0]))){
    			// Delivery rows carry no business check, so an updated row is always marked CANCEL
    			// and locked.
    			bill.setValue("delentrychangetype",ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);
    			this.getView().setEnable(Boolean.TRUE, e.getRowIndexs()[0], new String[]{"delentrychangetype"});
    			this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_DELIVER});
    			this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_DELIVER});
    			String[] deliverEntry1=MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_deliver");
    			for(int i=0;i<rows.length;i++){
    				this.getView().setEnable(Boolean.FALSE, rows[i], deliverEntry1);
				}
    			e.setCancel(true);
    		}else if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("delentrychangetype", e.getRowIndexs()[0]))){
    			this.getView().setEnable(Boolean.FALSE,e.getRowIndexs()[0], new String[]{ "delentrychangetype"});
    		}else{
    			e.setCancel(true);
    		}
    	}
    }

    /**
     * Each added row is marked ADDNEW and its change-type column locked. Modify is disabled, since
     * a new row needs no marking. Adding payment rows also recalculates the plan amounts.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
    	super.afterAddRow(e);
    	IDataModel bill=this.getModel();
    	String entryName=e.getEntryProp().getName();
    	RowDataEntity[] rows=e.getRowDataEntities();
    	if("billentry".equals(entryName)){
    		for(RowDataEntity row:rows){
    			int i=row.getRowIndex();
            	bill.setValue("entrychangetype", ChangeTypeEnum.ADDNEW.getValue(),i);
    			this.getView().setEnable(Boolean.FALSE, i, new String[]{ "entrychangetype"});
            }
    		this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_ENTRY});
    	}else if("purbillentry_pay".equals(entryName)){
    			for(RowDataEntity row:rows){
    				int i=row.getRowIndex();
    				//将新增行标记为新增
    		    	bill.setValue("payentrychangetype", ChangeTypeEnum.ADDNEW.getValue(), i);
    				this.getView().setEnable(Boolean.FALSE,i, new String[]{"payentrychangetype"});
    			}
    			this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_PAY});
    			AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(getView().getEntityId()), getView());
    	}else if("purbillentry_deliver".equals(entryName)){
    			for(RowDataEntity row:rows){
    				int i=row.getRowIndex();
    				//将新增行标记为新增
    				bill.setValue("delentrychangetype", ChangeTypeEnum.ADDNEW.getValue(), i);
    				this.getView().setEnable(Boolean.FALSE,i, new String[]{"delentrychangetype"});
    			}
    			this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_DELIVER});
    	}
    }
	

	/**
	 *  两个字符串数组求差集
	 */
	private String[] getDifferentFromString(String[] s1, String[] s2) {
		HashSet<String> hs1 = new HashSet<String>(Arrays.asList(s1));
		HashSet<String> hs2 = new HashSet<String>(Arrays.asList(s2));
		hs1.removeAll(hs2);
		return hs1.toArray(new String[0]);
	}
	
	private String[] getUnVisibleField(){
		String[] fields = new String[] {};
		return fields;
	}
	
	/**
	 * Row -1 means no row was hit. A cancelled row enables modify and disables delete; any other
	 * row does the reverse. This matches the button states that beforeDeleteRow and the modify
	 * operations leave.
	 */
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int row = evt.getRow();
        if (evt.getSource() instanceof EntryGrid && row != -1) {
           String key = ((EntryGrid) evt.getSource()).getKey();
           //物料明细分录单击事件
           if("billentry".equals(key)) {
               String changeType = (String) this.getModel().getValue("entrychangetype", row);
               if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
            	   this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_ENTRY});
                   this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_ENTRY});
               } else {
            	   this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_ENTRY});
            	   this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_ENTRY});
               }
             //付款计划分录单击事件
           }else if("purbillentry_pay".equals(key)) {
               String changeType = (String) this.getModel().getValue("payentrychangetype", row);
               if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
            	   this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_PAY});
                   this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_PAY});
               } else {
            	   this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_PAY});
            	   this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_PAY});
               }
             //交货计划分录单击事件
           }else if("purbillentry_deliver".equals(key)) {
               String changeType = (String) this.getModel().getValue("delentrychangetype", row);
               if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
            	   this.getView().setEnable(Boolean.TRUE, new String[]{BTN_MODIFY_DELIVER});
                   this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DELETEROW_DELIVER});
               } else {
            	   this.getView().setEnable(Boolean.FALSE, new String[]{BTN_MODIFY_DELIVER});
            	   this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DELETEROW_DELIVER});
               }
            }
        }
    }
	
	public void entryRowDoubleClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowDoubleClick(evt);
	}

	/**
	 * Changes are skipped while stopChange is "true", which is how changeLineType restores a value
	 * without coming back here. They are also skipped when the cached creation type counts as
	 * import or skip in BillImportHelper.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String stopChange = this.getPageCache().get("stopChange");
		if("true".equals(stopChange)) {return;}
		
		String billcretype = this.getPageCache().get("billcretype");
		if(BillImportHelper.isImport(billcretype)) {return;}
		
		if(BillImportHelper.isSkip(billcretype)) {return;}
		
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		for(ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();
			// Entries are skipped when both values are null, when the values are equal, or when
			// both are references with the same primary key, so only real changes go on.
			if(null == newValue && null == oldValue) {continue;}
			if(null != newValue && newValue.equals(oldValue)) {continue;}
			
			if(oldValue instanceof DynamicObject  && newValue instanceof DynamicObject &&
					((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
				continue;
			}
			switch(fieldKey) {
				case "linetype":
					changeLineType(oldValue, newValue, rowIndex);
					break;
				case "discounttype":
					// Any change to the FIXEDDIS discount type is rolled back to its old value on
					// its row, with a tip.
					for(int i = 0; i < changeSet.length; i++) {
						if(DiscountTypeEnum.FIXEDDIS.getValue().equals(changeSet[i].getNewValue())) {
							this.getView().showTipNotification(ResManager.loadKDString("旧变更不支持折扣方式为折扣额，请切换到新变更。", "XPurOrderBillPlugin_6", "scmc-pm-formplugin", new Object[0]));
							this.getModel().setValue("discounttype", changeSet[i].getOldValue(), changeSet[i].getRowIndex());
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Only rows whose paysrcbillentity is a purchase contract are touched. A prepaid row with time
	 * point A locks payrate, payamount, isprepay and pretimepoint; any other such row locks only
	 * pretimepoint.
	 */
	private void setPreTimePoint(int row){
		Boolean isprepay = (Boolean) this.getModel().getValue("isprepay", row);
		String pretimepoint = (String) this.getModel().getValue("pretimepoint", row);
		String paysrcbillentity = (String) this.getModel().getValue("paysrcbillentity", row);
		if(CONM_PURCONTRACT.equals(paysrcbillentity)) {
  	    	if(isprepay && PRETIMEPOINT_CONM.equals(pretimepoint)) {
  	    		this.getView().setEnable(Boolean.FALSE, row, new String[]{"payrate"});
  	    		this.getView().setEnable(Boolean.FALSE, row, new String[]{"payamount"});
  	    		this.getView().setEnable(Boolean.FALSE, row, new String[]{"isprepay"});
  	    		this.getView().setEnable(Boolean.FALSE, row, new String[]{"pretimepoint"});
  	    	}else if(!isprepay || !PRETIMEPOINT_CONM.equals(pretimepoint)) {
  	    		this.getView().setEnable(Boolean.FALSE, row, new String[]{"pretimepoint"});
  	    	}
  		}
	}
	
	/**
	 * Clearing a line type is undone at once. stopChange is set around the restore so
	 * propertyChanged ignores it, and reset to "false" after.
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		if(oldValue != null && newValue == null) {
			this.getPageCache().put("stopChange", "true");
			this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
			this.getPageCache().put("stopChange", "false");
			return;
		}
		
		// Only rows marked ADDNEW get the confirm prompt; changes on other rows are kept as
		// entered. The row index travels as the confirm's custom value.
		if(ChangeTypeEnum.ADDNEW.getValue().equals(this.getModel().getValue("entrychangetype", rowIndex))) {
			ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
			this.getView().showConfirm(ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "XPurOrderBillPlugin_4", "scmc-pm-formplugin", new Object[0]), "",
					MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
			// The old line type is cached for the No branch of confirmCallBack. This runs straight
			// after showConfirm, because the callback comes only when the user answers.
			this.getView().getPageCache().put(CACHE_LINETYPE, oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		switch(key) {
			case CONFIRM_LINETYPE:
				String customVaule = messageBoxClosedEvent.getCustomVaule();
				if(StringUtils.isBlank(customVaule)) {return;}
				
				int rowIndex = Integer.parseInt(customVaule);
				// Yes keeps the new line type and clears material and expenseitem on the row.
				if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					this.getModel().setValue("material", null,rowIndex);
					this.getModel().setValue("expenseitem", null,rowIndex);
				} else {
					// No restores the cached line type, or null when none was cached. The write
					// sits between beginInit and endInit so it is not handled as a new user edit,
					// updateView redraws that cell, and the cache entry is removed after use.
					String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
					this.getModel().beginInit();
					this.getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
					this.getModel().endInit();
					this.getView().updateView("linetype", rowIndex);
					this.getView().getPageCache().remove(CACHE_LINETYPE);
				}
				break;
			default:
				break;
		}
	}
	
}
