/*
 * Keeps the price, discount, tax and amount fields of a purchase acceptance bill consistent while
 * a user edits it. registerListener attaches F7 filters and a grid-bind hook. propertyChanged
 * sends each changed field to validators (checkIsCompliance, changeDiscountAmountInfo,
 * checkDiscountRateToOther). When a check passes, calAmount recomputes that row through
 * BillAmountHelper and then the header totals; calAllAmount does the same for every row when the
 * tax flag changes. The page-cache flag under STOPCHANGE is shared state: helpers set it to "true"
 * around their own setValue calls so that propertyChanged and afterCreateNewData return at once
 * instead of re-entering. For the listed business types, amount columns are shown in red and
 * stored as absolute values, and expense allocation rows are split by percentage or by amount,
 * with the rounding remainder put on the last row.
 */
package kd.scmc.pm.formplugin.accept;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillAmountHelper;
import kd.mpscmm.msbd.common.pojo.BillAmountInfo;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.consts.PurAcceptBillConst;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.utils.CommonUtils;

public class PurAcceptBillPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener, BeforeF7SelectListener {

    /**
     * Divisor when turning a percentage into an amount, and the exact sum the allocation
     * percentages must reach before the last row takes the remainder.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);// 100
	/**
	 * Key read from a currency object to get its amount decimal places; callers fall back to 10
	 * when the currency is empty.
	 */
	private static final String CUR_AMTPRECISION = "amtprecision";// 对应货币的金额精度
	/**
	 * Key read from a currency object to get its price decimal places; it also sets the editor
	 * scale of the discount rate column.
	 */
	private static final String CUR_PRICEPRECISION = "priceprecision";// 对应货币的价格精度
	/**
	 * Page-cache key for the re-entry guard: while it holds "true", propertyChanged and
	 * afterCreateNewData return without doing anything, and every writer sets it back to "false"
	 * right after its own setValue calls.
	 */
	private static final String STOPCHANGE = "stopChange";
	private static final String BILLENTRY= "billentry";
	/**
	 * Not a real entity name: setInverseValues uses it to mean header fields rather than entry
	 * rows.
	 */
	private static final String BILL = "bill";

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		BasedataEdit taxrateid = (BasedataEdit) this.getView().getControl("taxrateid");
		if(taxrateid != null) {
			taxrateid.addBeforeF7SelectListener(this);
		}
		BasedataEdit recdept = (BasedataEdit) this.getView().getControl("recdept");
		if(recdept != null) {
			recdept.addBeforeF7SelectListener(this);
		}
		//发票业务类型
		BasedataEdit invoiceBizTypeEdit = this.getView().getControl("invoicebiztype");
		if(invoiceBizTypeEdit!=null){
			invoiceBizTypeEdit.addBeforeF7SelectListener(this);
		}
		EntryGrid billEntry = (EntryGrid) this.getView().getControl(BILLENTRY);
		if(billEntry != null){
			billEntry.addDataBindListener(this);
		}
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String stopChange = (String) getPageCache().get(STOPCHANGE);
		if("true".equals(stopChange)) {
			return;
		}
		String billcretype = (String) getPageCache().get("billcretype");
		if("1".equals(billcretype)) {
			return;
		}
		IDataModel model = this.getModel();
		DynamicObject bizUser = (DynamicObject) model.getValue("recoperator");
		if(!CommonUtils.isNull(bizUser)) {
			// The cast requires the operator's primary key to be a Long.
			long userId = (Long) bizUser.getPkValue();
			Long deptId = UserServiceHelper.getUserMainOrgId(userId);
			model.setValue("recdept", deptId);
		}
	}

	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
		if (biztype == null) {
			return;
		}
		String  number = biztype.getString("number");
		if(number!=null && ("1131".equals(number) || "1132".equals(number)) || "1121".equals(number)) {
			setRedColumn(this.getView(), PurAcceptBillConst.getEntryRedColumns(), BILLENTRY);
			setRedColumn(this.getView(), PurAcceptBillConst.getAllRedColumns(), "allocationentry");	
		}	
		setEntryAmountInfoEnableByInputAmount();
		setDiscountRateScale(this.getModel().getValue("settlecurrency"));
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		setDiscountRateScale(this.getModel().getValue("settlecurrency"));
	}

	/**
	 * 根据初始值 设置抬头行项目金额输入类型 是否可输控制
	 */
	private void setEntryAmountInfoEnableByInputAmount() {
		Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");
		Boolean isTax = (Boolean)this.getModel().getValue("istax");
		if(isTax && inputAmount) {//含税&按总额录入
			this.getView().setEnable(Boolean.TRUE, -1, "amountandtax");
			this.getView().setEnable(Boolean.FALSE, -1, "priceandtax","price","amount");
		}else if(isTax && !inputAmount){//含税&按单价录入
			this.getView().setEnable(Boolean.TRUE, -1, "priceandtax");
			this.getView().setEnable(Boolean.FALSE, -1, "amount","price","amountandtax");
		}else if(!isTax && inputAmount){//不含税&按总额录入
			this.getView().setEnable(Boolean.TRUE, -1, "amount");
			this.getView().setEnable(Boolean.FALSE, -1, "price","priceandtax","amountandtax");
		}else if(!isTax && !inputAmount){//不含税&按单价录入
			this.getView().setEnable(Boolean.TRUE, -1, "price");
			this.getView().setEnable(Boolean.FALSE, -1, "amountandtax","amount","priceandtax");
		}
	}

	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		setInverse();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		switch(key) {
			case "save":
			case "unsubmit":
			case "unaudit":
			case "audit":
			case "submit":{
				//保存、提交、审核等操作后，进行相关红字字段的设置
				setInverse();
				break;
			}
			case "adeleteentry":{
				caculateExpenseallocation();
				break;
			}
			case "batchfillentry":{
				//批量填充后，赠品行的金额、含税金额置为0
				this.handleIsPresentRows();
				break;
			}
			default:
		}
	}

	/**
	 * 批量填充后，将焦点行之后赠品行的金额、含税金额置为0
	 */
	private void handleIsPresentRows() {
		EntryGrid entry =(EntryGrid) this.getControl(BILLENTRY);
		String focusField = entry.getEntryState().getFocusField();
		int focusRow = entry.getEntryState().getFocusRow();
		List<String> fields = Arrays.asList("amount","amountandtax");
		if(focusRow > -1){
			if(fields.contains(focusField)){//焦点字段为 金额，含税金额
				int entryRowCount = this.getModel().getEntryRowCount(BILLENTRY);

				for(int i = focusRow + 1;i<entryRowCount;i++) {
					boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
					if(isPresent) {
						this.getModel().setValue(focusField, BigDecimal.ZERO, i);
					}
				}
			}
		}
	}

	/**
	 * Any row added to the allocation entry makes the existing split be recomputed. Additions to
	 * other entries are ignored here.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if("allocationentry".equals(entryName)) {
			caculateExpenseallocation();
		}
	}

	/**
	 * F7选择前，按字段设置过滤条件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String filedName = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		switch (filedName) {
			case "taxrateid":{
				Date bizTime  = (Date) this.getModel().getValue("biztime");
				// A tax rate qualifies when its active date is on or before the business time and
				// its expiry date is either empty or after the business time. A rate with no
				// expiry therefore matches any business time from its start onward.
				QFilter activeQfilter= new QFilter("activedate","<=",bizTime);
				QFilter expQfilter= new QFilter("expdate",">",bizTime);
				expQfilter = QFilter.isNull("expdate").or(expQfilter);
				QFilter qFilter = expQfilter.and(activeQfilter);
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
				break;
			}
			case "recdept":{
				// 根据组织、收货部门，过滤收货部门信息
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				// Departments are scoped by organization, so without one the selection is
				// cancelled and a tip is shown instead of opening an unfiltered list.
				if (org == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择“需求组织”。", "PurAcceptBillPlugin_2", "scmc-pm-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				} else {
					Long orgId = (Long) org.getPkValue();
					// Candidate departments come from OrgHelper for the current organization. The
					// operator's main organization is then appended, so it is in the allowed id
					// list even if OrgHelper did not return it.
					List<Long> deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);// 部门
					DynamicObject user = (DynamicObject) this.getModel().getValue("recoperator");
					if(user !=null) {
						Long userID = (Long) user.getPkValue();
						Long deptID = UserServiceHelper.getUserMainOrgId(userID);
						deptIDs.add(deptID);
					}
					QFilter q6 = new QFilter("id", "in", deptIDs);
					showParameter.getListFilterParameter().getQFilters().add(q6);
				}
				break;
			}
			case "invoicebiztype":{
				//发票业务类型,根据业务对象过滤
				String appNmuber = this.getModel().getDataEntityType().getAppId();
				AppInfo appInfo = AppMetadataCache.getAppInfo(appNmuber);
				if(appInfo!=null){
					String bizCloudNumber = appInfo.getCloudNum();
					QFilter appIdQFilter = new QFilter("mulbiz.fbasedataid.number","=",bizCloudNumber);
					QFilter enableQFilter = new QFilter("enable","=","1");
					showParameter.getListFilterParameter().getQFilters().add(appIdQFilter.and(enableQFilter));
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String stopChange = (String) this.getPageCache().get(STOPCHANGE);
		if("true".equals(stopChange)) {
			return;
		}
		ChangeData[] changeData = e.getChangeSet();
		String fielKey = e.getProperty().getName();
		for (int i = 0; i < changeData.length; i++) {
			// Runs before the no-change checks, so a negative entry in a red column is replaced
			// even when the switch below would skip it.
			changeData(fielKey, changeData[i]);
			int rowIndex = changeData[i].getRowIndex();
			Object newValue = changeData[i].getNewValue();
			Object oldValue = changeData[i].getOldValue();
			if (newValue == null && oldValue == null) {
				continue;
			}
			if ((newValue != null) && (newValue.equals(oldValue))) {
				continue;
			}
			if ((oldValue instanceof DynamicObject) && (newValue instanceof DynamicObject) && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
				continue;
			}
			// compareTo is used because BigDecimal.equals also compares scale, and 1.0 versus 1.00
			// should not count as an edit.
			if ((oldValue instanceof BigDecimal) && (newValue instanceof BigDecimal) && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
				continue;
			}
			switch(fielKey) {
				case "qty":{
					// When entering by total, a discount type of rate with a value of at least 100
					// leaves no price to back-calculate. The edit is reverted under the guard and
					// the method returns, which also drops any later rows in this change set.
					if(isBackCalculate() && !checkDiscountRateToOther(new int[] {rowIndex},this.getModel())) {
						showErrMsg();
						revertEntryValue(changeData[i],rowIndex,fielKey);
						return;
					}
					changeQty(newValue,oldValue,rowIndex);
					break;
				}
				case "price":
				case "priceandtax":{
					// On gift rows the discount is reset first, so the compliance check and
					// recalculation see the new discount type and rate.
					changePriceField(rowIndex,newValue);
					boolean isComplian = checkIsCompliance(fielKey,newValue ,oldValue, rowIndex);
					if(isComplian) {
						calAmount(fielKey ,oldValue, rowIndex);
					}
					break;
				}
				case "discounttype":
				case "discountrate":{
					boolean isCompliance = checkIsCompliance(fielKey, newValue ,oldValue, rowIndex);
					if(isCompliance) {
						calAmount(fielKey ,oldValue, rowIndex);
					}
					break;
				}
				case "discountamount":{
					// Only the fixed discount-amount type can pass; any other type returns false
					// and nothing is recalculated. Passing TRUE asks the helper to derive the
					// discount rate from the entered amount.
					if(changeDiscountAmountInfo(oldValue , rowIndex)) {
						calAmount(fielKey ,oldValue, rowIndex , Boolean.TRUE);
					}
					break;
				}
				case "taxrateid":{
					if(isBackCalculate() && !checkDiscountRateToOther(new int[] {rowIndex},this.getModel())) {
						showErrMsg();
						revertEntryValue(changeData[i],rowIndex,fielKey);
						return;
					}
					// The numeric tax rate is copied from the selected tax-rate record; clearing
					// the selection sets it to zero before the row is recomputed.
					if(newValue instanceof DynamicObject) {
						DynamicObject taxRateID = (DynamicObject) newValue;
						this.getModel().setValue("taxrate", taxRateID.getBigDecimal("taxrate"), rowIndex);

					}else {// 清空
						this.getModel().setValue("taxrate", BigDecimal.ZERO, rowIndex);
					}
					calAmount(fielKey ,oldValue, rowIndex);
					break;
				}
				case "isexpensealloc":{
					// Unticking expense allocation deletes every allocation row; ticking it sets
					// allocation by percentage as the starting mode.
					if(!(boolean)newValue) {
						this.getModel().deleteEntryData("allocationentry");
						break;
					}
					this.getModel().setValue("isallocbyper",Boolean.TRUE);
					break;
				}
				case "totalamount":
				case "a_allocationamt":
				case "a_allocationper":{
					caculateExpenseallocation();
					break;
				}
				case "istax":{
					// Checks every row, not one, because the tax flag affects the whole bill.
					// checkAllIsCompliance may still revert the flag afterwards for unit or fixed
					// discounts that exceed the tax-exclusive price.
					if(isBackCalculate() && !cheackDiscountRateToEntry(this.getModel().getDataEntity(true))) {
						showErrMsg();
						this.getPageCache().put(STOPCHANGE, "true");
						this.getModel().setValue("istax" ,oldValue);
						this.getPageCache().put(STOPCHANGE, "false");
						return ;
					}
					if(checkAllIsCompliance(oldValue,newValue)) {
						setEntryAmountInfoEnableByInputAmount();
						calAllAmount();
					}
					break;
				}
				case "amount":
				case "amountandtax":{
					if(isBackCalculate() && !checkDiscountRateToOther(new int[] {rowIndex},this.getModel())) {
						showErrMsg();
						revertEntryValue(changeData[i],rowIndex,fielKey);
						return;
					}
					calAmount(fielKey ,oldValue, rowIndex);
					break;
				}
				case "inputamount":{
					setEntryAmountInfoEnableByInputAmount();
					break;
				}
				case "biztime":{
					// The booking date follows the business time on each change.
					Date biztime = (Date) changeData[i].getNewValue();
					this.getModel().setValue("bookdate", biztime);
					break;
				}
				case "recoperator":{
					changeRecoPerotor(newValue);
					break;
				}
				case "supplier": {
					// The invoice business type is filled from the supplier only while it is
					// empty, so a value already present is not overwritten by a later supplier
					// change.
					DynamicObject supplier =(newValue instanceof DynamicObject) ? (DynamicObject)newValue: null;
					IDataModel bill = this.getModel();
					Object invoiceBizType = bill.getValue("invoicebiztype");
					if (invoiceBizType == null) {
						String appId = this.getView().getFormShowParameter().getAppId();
						bill.setValue("invoicebiztype",SupplierHelper.getInvoiceType(supplier,appId));
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * 检查折扣率不为100%的情况下，其他属性 是否 可以反算
	 */
	private Boolean checkDiscountRateToOther(int[] rowIndexs, IDataModel model) {
		Boolean result = Boolean.TRUE;
		for (int i = 0; i < rowIndexs.length; i++) {
			int rowIndex = rowIndexs[i];
			BigDecimal discountrate = BigDecimal.ZERO;
			discountrate = (BigDecimal) model.getValue("discountrate", rowIndex);
			String discounttype = (String) model.getValue("discounttype", rowIndex);
			if (discountrate != null && (discountrate.compareTo(new BigDecimal("100")) > 0 || discountrate.compareTo(new BigDecimal("100")) == 0) && DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
				result = Boolean.FALSE;
			}
		}
		return result;
	}

	/**
	 * Writes the old value back under the guard, so the restore does not run propertyChanged
	 * again.
	 */
	private void revertEntryValue(ChangeData changeData  ,int rowIndex, String propName) {
		this.getPageCache().put(STOPCHANGE, "true");
		this.getModel().setValue(propName,changeData.getOldValue() ,rowIndex);
		this.getPageCache().put(STOPCHANGE, "false");
	}

	/**
	 * Shared tip for all back-calculation refusals caused by a rate discount of 100 or more.
	 */
	private void showErrMsg() {
		this.getView().showTipNotification(
			ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算价格，请修改。", "PurAcceptBillPlugin_3", "scmc-pm-formplugin", new Object[0]));
	}

	/**
	 * 检查 明细行 里面是否存在 100%的折扣率
	 */
	public static Boolean cheackDiscountRateToEntry(DynamicObject bill) {
		BigDecimal discountrate = BigDecimal.ZERO ;
		DynamicObjectCollection entrys =bill.getDynamicObjectCollection(BILLENTRY);
		Boolean result = Boolean.TRUE;
		for (int j = 0; j < entrys.size(); j++) {
			DynamicObject entry = (DynamicObject) entrys.get(j);
			discountrate =(BigDecimal) entry.get("discountrate");
			String discounttype = (String) entry.get("discounttype");
			if (discountrate.compareTo(new BigDecimal("100")) > 0 || discountrate.compareTo(new BigDecimal("100")) == 0) {
				if(DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
					result = Boolean.FALSE;
					break;
				}
			}
		}
		return result ;
	}

	/**
	 * 校验明细行[价格、折扣、折扣方式]输入是否合规，不合规时恢复旧值<br/>
	 * <br/>
	 * 实现逻辑（赠品行不校验）：<br/>
	 * （1）折扣方式为“折扣率(%)”时：0≤折扣率≤100；<br/>
	 * （2）折扣方式为“单位折扣额”、“折扣额”时：<br/>
	 * a.含税时：“单位折扣(率)” ≤ “含税单价”；<br/>
	 * b.不含税时：“单位折扣(率)” ≤ “单价”；<br/>
	 * （3）折扣方式为空时，单位折扣(率)置为0；<br/>
	 */
	private boolean checkIsCompliance(String fielKey , Object newValue , Object oldValue , int rowIndex) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String discountType = (String) model.getValue("discounttype",rowIndex);// 折扣方式
		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate",rowIndex);// 折扣率(%) OR 单位折扣额
		BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax",rowIndex);
		BigDecimal price = (BigDecimal) model.getValue("price",rowIndex);
		boolean isPresent = (boolean) this.getModel().getValue("ispresent",rowIndex);
		boolean isCompliance = true;
		if(!isPresent &&DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 折扣方式为“折扣率(%)”时：0≤折扣率≤100
			if(BigDecimalUtil.largeThan(discountRate, BigDecimalUtil.HUNDRED) || BigDecimalUtil.lessThan(discountRate, BigDecimalUtil.ZERO)) {
				this.getView().showTipNotification(
					ResManager.loadKDString("折扣方式为折扣率(%)时，0≤单位折扣(率)≤100。", "PurAcceptBillPlugin_4", "scmc-pm-formplugin", new Object[0]));
				isCompliance = false;
			}
		}else if(!isPresent &&(DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType))) {
			// 折扣方式为 ”单位折扣额“、“折扣额”时
			if(isTax && BigDecimalUtil.largeThan(discountRate,priceAndTax)) { // a.含税时：“单位折扣(率)” ≤ “含税单价”；
				if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
					this.getView().showTipNotification(
						ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PurAcceptBillPlugin_0", "scmc-pm-formplugin", new Object[0]));
				}else { // 折扣额
					this.getView().showTipNotification(
						ResManager.loadKDString("折扣方式为折扣额时，单位折扣(率)不能大于含税单价。", "PurAcceptBillPlugin_5", "scmc-pm-formplugin", new Object[0]));
				}
				isCompliance = false;
			}else if(!isTax && BigDecimalUtil.largeThan(discountRate,price)) {// b.不含税时：“单位折扣(率)” ≤ “单价”；
				if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
					this.getView().showTipNotification(
						ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于单价。", "PurAcceptBillPlugin_1", "scmc-pm-formplugin", new Object[0]));
				}else {
					this.getView().showTipNotification(
						ResManager.loadKDString("折扣方式为折扣额时，单位折扣(率)不能大于单价。", "PurAcceptBillPlugin_6", "scmc-pm-formplugin", new Object[0]));
				}
				isCompliance = false;
			}
		}else if(!isPresent &&DiscountTypeEnum.NULL.getValue().equals(discountType)) { // 为空
			// beginInit and endInit suppress the change event for this reset, so updateView is
			// needed to show the zero in the cell.
			model.beginInit();
			model.setValue("discountrate", BigDecimalUtil.ZERO, rowIndex);
			model.endInit();
			view.updateView("discountrate", rowIndex);
		}
		if(!isCompliance) {
			this.getPageCache().put(STOPCHANGE, "true");
			model.setValue(fielKey, oldValue,rowIndex);
			this.getPageCache().put(STOPCHANGE, "false");
		}
		return isCompliance;
	}

	/**
	 *  改变 折扣额 的时候，折扣方式为“折扣额”时，折扣额不能大于“数量” * “含税单价”
	 *
	 * @param oldValue 折扣额 改变之前的值
	 * @param rowIndex 行号
	 */
	private boolean changeDiscountAmountInfo(Object oldValue, int rowIndex) {
		String discountType = (String) this.getModel().getValue("discounttype",rowIndex);
		if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
			BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
			DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
			int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
			BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", rowIndex);
			// Rounds the entered amount to the same precision as the limit with mode 4 (half-up),
			// so digits beyond the precision do not cause a false rejection.
			discountAmount = discountAmount.setScale(settleAmtPrecision, 4);
			BigDecimal amountAndTax = BigDecimal.ZERO;
			boolean isTax = (boolean) this.getModel().getValue("istax");
			if(isTax) {
				BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
				if (qty != null && priceAndTax != null) {
					amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, 4);
				}
			}else {
				BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
				if (qty != null && price != null) {
					BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
					taxRate = taxRate == null ? BigDecimal.ZERO : taxRate;
					// Dividing by 100 always gives a terminating decimal, so this divide without a
					// scale cannot throw for a non-terminating result.
					amountAndTax = qty.multiply(price).multiply(BigDecimal.ONE.add((taxRate.divide(new BigDecimal("100"))))).setScale(settleAmtPrecision, 4);
				}
			}
			if(discountAmount.compareTo(amountAndTax) > 0) {
				this.getPageCache().put(STOPCHANGE, "true");
				this.getModel().setValue("discountamount", oldValue,rowIndex);
				this.getPageCache().put(STOPCHANGE, "false");
				this.getView().showTipNotification(
					ResManager.loadKDString("折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。", "PurAcceptBillPlugin_7", "scmc-pm-formplugin", new Object[0]));
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 校验所有行[价格、折扣、折扣方式]输入是否合规<br/>
	 * <br/>
	 * 实现逻辑：<br/>
	 * 改为不含税时，折扣方式为“单位折扣额”、“折扣额”的行：<br/>
	 * “单位折扣(率)” ≤ “单价”，不合规时恢复是否含税的旧值；<br/>
	 */
	private boolean checkAllIsCompliance( Object oldValue , Object newValue) {
		// Only a switch to tax-exclusive is checked, because only then is the tax-exclusive price
		// the limit. The first offending row reverts the flag under the guard and returns false;
		// rows with the rate type or no discount are not checked here.
		if(newValue instanceof Boolean &&(boolean)newValue ) {//含税
			return true;
		}
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount(BILLENTRY);
		for (int i = 0; i < rowCount; i++) {
			String discountType = (String) model.getValue("discounttype",i);// 折扣方式
			if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
				BigDecimal discountRate = (BigDecimal) model.getValue("discountrate",i);// 折扣率(%) OR 单位折扣额
				BigDecimal price = (BigDecimal) model.getValue("price",i);
				if (BigDecimalUtil.largeThan(discountRate, price)) {
					this.getPageCache().put(STOPCHANGE, "true");
					model.setValue("istax", oldValue);
					this.getPageCache().put(STOPCHANGE, "false");
					if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
						this.getView().showTipNotification(
							ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于单价。", "PurAcceptBillPlugin_1", "scmc-pm-formplugin", new Object[0]));
					}else {
						this.getView().showTipNotification(
							ResManager.loadKDString("折扣方式为折扣额时，单位折扣(率)不能大于单价。", "PurAcceptBillPlugin_6", "scmc-pm-formplugin", new Object[0]));
					}
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		if(BILLENTRY.equals(entryName)) {
			calcTotalAmount();
		}
	}

	/**
	 * 对于变动输入为负数的，需要将其变为上一个输入的值
	 * @param propName
	 * @param changeData
	 */
	private void changeData(String propName,ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int rowIndex = changeData.getRowIndex();
		List<String> entry =new ArrayList<>(Arrays.asList(PurAcceptBillConst.getEntryRedColumns()));
		List<String> bill = new ArrayList<>(Arrays.asList(PurAcceptBillConst.getBillRedColumns()));
		List<String> all = new ArrayList<>(Arrays.asList(PurAcceptBillConst.getAllRedColumns()));
		entry.addAll(bill);
		entry.addAll(all);
		if(entry.contains(propName) && newValue instanceof BigDecimal) {
			BigDecimal value = (BigDecimal) newValue;
			BigDecimal oldValueBigDecimal = BigDecimal.ZERO;
			if (oldValue != null && BigDecimal.ZERO.compareTo((BigDecimal) oldValue) < 0) {
				oldValueBigDecimal = (BigDecimal) oldValue;
			}
			if (BigDecimal.ZERO.compareTo(value) > 0) {
				this.getModel().setValue(propName, oldValueBigDecimal, rowIndex);
			}
		}
	}

	/**
	 * Settlement currency amount precision, or 10 when no settlement currency is set.
	 */
	private static int getPrecision(DynamicObject bill) {
		int precision = 10;
		DynamicObject currency = bill.getDynamicObject("settlecurrency");
		if (currency != null) {
			precision = currency.getInt("amtprecision");
		}
		return precision;
	}

	/**
	 * 计算费用分摊
	 */
	private void caculateExpenseallocation() {
		if(!(boolean)this.getModel().getValue("isexpensealloc")) {
			return; 
		}
		// 是按比例分摊否
		Boolean isallocbyper = (Boolean) this.getModel().getValue("isallocbyper");
		DynamicObjectCollection allocationentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("allocationentry");
		if(allocationentry.size() == 0) {
			return;
		}
		this.getPageCache().put(STOPCHANGE, "true");
		 // 费用总金额
		BigDecimal totalAmount = (BigDecimal) getModel().getValue("totalamount");
		if (totalAmount == null) {
			totalAmount = BigDecimal.ZERO;
		}
		totalAmount = totalAmount.abs();
		if (isallocbyper) { // 按照比例分摊
			// 分摊比例 sum
			BigDecimal sumAllocationPer = BigDecimal.ZERO;
			// 费用分摊金额 sum
			BigDecimal sumAllocationAmt = BigDecimal.ZERO;
			BigDecimal allocationAmt = BigDecimal.ZERO ;
			// 总比例
			for (DynamicObject entry : allocationentry) {
				BigDecimal allocationper = (BigDecimal) entry.getBigDecimal("a_allocationper");
				if (allocationper != null ) {
					sumAllocationPer = sumAllocationPer.add(allocationper);
				}
			}
			// 最后一行尾差处理
			for (int i = 0; i < allocationentry.size(); i++) {
				BigDecimal allocationPer = (BigDecimal) this.getModel().getValue("a_allocationper",i);
				if (allocationPer != null && allocationPer.compareTo(BigDecimal.ZERO) != 0) {// 比例不为空0或null的时候
					// The last row takes the remainder only when the percentages sum to exactly
					// 100 and its own percentage is non-zero. Example: total 10 with 33.33, 33.33
					// and 33.34 percent gives 3.33, 3.33 and then 10 − 6.66 = 3.34.
					if(i == allocationentry.size()-1 && BigDecimalUtil.equals(sumAllocationPer, HUNDRED)) { // 最后一行并且总比是100%
						allocationAmt = totalAmount.subtract(sumAllocationAmt);
					}else {// 公式：分摊金额=费用总金额*分摊比例/100
						// 按比例计算单据时 分摊金额的精度  取 结算货币的 金额精度
						int precision = getPrecision(this.getModel().getDataEntity());
						// Amount is total × percentage / 100, rounded half-up to the settlement
						// amount precision; only these rounded rows add to the running sum used
						// for the remainder.
						allocationAmt = totalAmount.multiply(allocationPer).divide(HUNDRED, precision, RoundingMode.HALF_UP);
						sumAllocationAmt = sumAllocationAmt.add(allocationAmt);
					}
				}else {
					allocationAmt = BigDecimal.ZERO;
				}
				this.getModel().setValue("a_allocationamt", allocationAmt, i);
			}
		}else {// 按照金额分摊
			BigDecimal sumAllocationAmt = BigDecimal.ZERO;
			BigDecimal sumAllocationPer = BigDecimal.ZERO;
			// 计算 总金额
			for (DynamicObject entry : allocationentry) {
				BigDecimal allocationamt = (BigDecimal) entry.getBigDecimal("a_allocationamt");
				if (allocationamt != null ) {
					sumAllocationAmt = sumAllocationAmt.add(allocationamt.abs());
				}
			}
			//公式：分摊比例=分摊金额/费用总金额*100  分摊比例 精度为 2  最后一行 若分摊金额之和等于费用总金额，则最后一行(分摊比例=100-其他行之和)
			for (int i = 0; i < allocationentry.size(); i++) {
				DynamicObject entry  = allocationentry.get(i);
				BigDecimal allocationAmt = (BigDecimal) entry.getBigDecimal("a_allocationamt");
				BigDecimal alloCationPer ;
				// A zero total or a blank amount gives 0 percent, which also avoids dividing by
				// zero.
				if(BigDecimalUtil.isZero(totalAmount) || BigDecimalUtil.isBlank(allocationAmt)) { //费用总计为0或者 分摊金额为0
					alloCationPer = BigDecimal.ZERO;
				}else if(i == allocationentry.size() -1 && sumAllocationAmt.compareTo(totalAmount) == 0) {//最后一行
					alloCationPer = HUNDRED.subtract(sumAllocationPer);
				}else {
					// Divides at 10 decimals before scaling to 2 so that intermediate rounding
					// does not distort the percentage; for example, 1 of 3 gives 33.33.
					alloCationPer = allocationAmt.abs().divide(totalAmount,10,RoundingMode.HALF_UP).multiply(HUNDRED).setScale(2,RoundingMode.HALF_UP);
					sumAllocationPer = sumAllocationPer.add(alloCationPer);
				}
				this.getModel().setValue("a_allocationper", alloCationPer, i);
			}

		}
		this.getPageCache().put(STOPCHANGE, "false");
	}


	/**
	 * 监听数量改变，换算基本单位数量，并重新计算金额
	 */
	private void changeQty(Object newValue , Object oldValue , int rowIndex) {
		if (newValue instanceof BigDecimal) {
			IDataModel model = this.getModel();
			BigDecimal qty = (BigDecimal) newValue;// 数量
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			if(material == null || unit == null) {
				return ;
			}
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			if (baseUnit != null) {
				// Converts the entered quantity from the row unit to the base unit for this
				// material; the write is guarded so base quantity changes do not re-enter
				// propertyChanged.
				BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv((Long) material.getPkValue(), unit, qty, baseUnit);
				this.getPageCache().put(STOPCHANGE, "true");
				model.setValue("baseqty", baseQty, rowIndex);
				this.getPageCache().put(STOPCHANGE, "false");
			}
			calAmount("qty" ,oldValue,rowIndex);

		}
	}
	

	
	/**
	 * Only affects gift rows. The writes are not guarded, so discounttype and discountrate each
	 * raise their own change events afterwards.
	 */
	private void changePriceField(int rowIndex,Object newValue ) {
		boolean isPresent = (boolean) this.getModel().getValue("ispresent", rowIndex);
		if(isPresent) {// 赠品：价格为0时 折扣方式=空、折扣率=0，否则 折扣方式=折扣率(%)、折扣率=100
			BigDecimal price = (BigDecimal)newValue;
			if (BigDecimalUtil.isZero(price)) {
				this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);// 折扣方式
				this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
			}else {
				this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);// 折扣方式

				this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
			}
		}

	}
	
	/**
	 * 方法说明：修改抬头的是否含税需要修改明细行的（基本单位）含税单价，重新计算含税金额、金额、税额、折扣额、折扣率、合计含税金额
	 * 不含税到含税 含税单价=不含税单价*（1+税率） 无折扣或者折扣处理规则按照单据可操作里的处理规则
	 * 折扣额=折扣率*不含税单价；含税到不含税 不含税单价=含税单价/（1+税率） 无折扣或者折扣处理规则按照单据可操作里的处理规则
	 * 折扣额=折扣率*含税单价；
	 */
	private void calAllAmount() {
		IDataModel model = this.getModel();
		boolean isTax =  (boolean) model.getValue("istax");// 是否含税
		// 货币
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
		// 结算货币
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
		int settlePricePrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_PRICEPRECISION);
		BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");// 汇率
		boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(model.getValue("exchangetype"));
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAmountAndTax = BigDecimal.ZERO;
		boolean inputAmount =(boolean) model.getValue("inputamount");// 是否按总额录入
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(BILLENTRY);
		if(entrys == null || entrys.isEmpty()) {
			return;
		}
		DataEntityPropertyCollection properties = entrys.get(0).getDynamicObjectType().getProperties();
		DynamicProperty qtyP = (DynamicProperty) properties.get("qty"); // 数量
		DynamicProperty priceP = (DynamicProperty) properties.get("price");// 单价
		DynamicProperty priceAndTaxP = (DynamicProperty) properties.get("priceandtax");// 含税单价
		DynamicProperty taxRateP =(DynamicProperty) properties.get("taxrate");// 税率
		DynamicProperty discountTypeP =(DynamicProperty) properties.get("discounttype");// 折扣方式
		DynamicProperty discountRateP =(DynamicProperty) properties.get("discountrate");// 折扣率
		DynamicProperty amountP =(DynamicProperty) properties.get("amount");// 金额
		DynamicProperty discountAmountP =(DynamicProperty) properties.get("discountamount");// 折扣额
		DynamicProperty taxAmountP =(DynamicProperty) properties.get("taxamount");// 税额
		DynamicProperty amountAndTaxP =(DynamicProperty) properties.get("amountandtax");// 含税金额
		model.beginInit();
		for (DynamicObject entry : entrys) {
			BigDecimal qty =(BigDecimal) qtyP.getValueFast(entry);
			BigDecimal price =(BigDecimal) priceP.getValueFast(entry);
			BigDecimal priceAndTax =(BigDecimal) priceAndTaxP.getValueFast(entry);
			BigDecimal taxRate =(BigDecimal) taxRateP.getValueFast(entry);
			String discountType =(String) discountTypeP.getValueFast(entry);
			BigDecimal discountRate =(BigDecimal) discountRateP.getValueFast(entry);
			BigDecimal amount =(BigDecimal) amountP.getValueFast(entry);
			BigDecimal taxAmount =(BigDecimal) taxAmountP.getValueFast(entry);
			BigDecimal amountAndTax =(BigDecimal) amountAndTaxP.getValueFast(entry);
			BillAmountInfo billAmountInfo = new BillAmountInfo();
			billAmountInfo.setInputamount(inputAmount);
			billAmountInfo.setAmount(amount);
			billAmountInfo.setTaxAmount(taxAmount);
			billAmountInfo.setAmountAndTax(amountAndTax);
			billAmountInfo.setTax(isTax);
			billAmountInfo.setQty(qty);
			billAmountInfo.setPrice(price);
			billAmountInfo.setPriceAndTax(priceAndTax);
			billAmountInfo.setTaxRate(taxRate);
			billAmountInfo.setDiscountType(discountType);
			billAmountInfo.setDiscountRate(discountRate);
			billAmountInfo.setExChangeRate(exChangeRate);
			billAmountInfo.setSettlePricePrecision(settlePricePrecision);
			billAmountInfo.setSettleAmtPrecision(settleAmtPrecision);
			billAmountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
			billAmountInfo.setIndirectExRate(isIndirectRate);
			Map<String, Object> amountInfoMap = BillAmountHelper.calAmount(billAmountInfo);
			// Entering by total lets the helper produce both prices; otherwise only the price the
			// user is not entering is overwritten, priceandtax being the entered one when
			// tax-inclusive.
			if(isBackCalculate()) {
				priceP.setValueFast(entry, amountInfoMap.get("price"));
				priceAndTaxP.setValueFast(entry, amountInfoMap.get("priceandtax"));
			}else {
				if(isTax) {
					priceP.setValueFast(entry, amountInfoMap.get("price"));
				}else {
					priceAndTaxP.setValueFast(entry, amountInfoMap.get("priceandtax"));
				}
			}

			amountP.setValueFast(entry, amountInfoMap.get("amount"));
			discountAmountP.setValueFast(entry, amountInfoMap.get("discountamount"));
			taxAmountP.setValueFast(entry, amountInfoMap.get("taxamount"));
			amountAndTaxP.setValueFast(entry, amountInfoMap.get("amountandtax"));
			totalAmount = totalAmount.add((BigDecimal)amountInfoMap.get("amount"));
			totalTaxAmount = totalTaxAmount.add((BigDecimal)amountInfoMap.get("taxamount"));
			totalAmountAndTax = totalAmountAndTax.add((BigDecimal)amountInfoMap.get("amountandtax"));
		}
		model.endInit();
		this.getView().updateView(BILLENTRY);
		// Header totals are set with normal setValue, so the totalamount change reaches
		// propertyChanged and triggers the expense allocation again.
		model.setValue("totalamount",totalAmount);
		model.setValue("totaltaxamount",totalTaxAmount);
		model.setValue("totalallamount",totalAmountAndTax);
	}

	/**
	 * 按 单据可操作 金额类字段处理规则进行计算
	 * “实收数量”、“含税单价”、“折扣率(%)”、“折扣额”、“单位折扣(率)”、“含税金额” 、“金额” 均为金额字段
	 * @param changeFieldKey 变化的字段Key
	 * @param oldValue 旧值
	 * @param rowIndex 下标
	 */
	private void calAmount(String changeFieldKey ,Object oldValue, int rowIndex) {
		calAmount(changeFieldKey, oldValue, rowIndex ,Boolean.FALSE);
	}

	/**
	 * 按 单据可操作 金额类字段处理规则进行计算
	 * “实收数量”、“含税单价”、“折扣率(%)”、“折扣额”、“单位折扣(率)”、“含税金额” 、“金额” 均为金额字段
	 * @param changeFieldKey 变化的字段Key
	 * @param oldValue 旧值
	 * @param rowIndex 下标
	 */
	private void calAmount(String changeFieldKey ,Object oldValue, int rowIndex ,Boolean isCalDiscountRate) {
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
		// 结算金额精度
		int settleAmtPrecision = getPrecision(this.getModel().getDataEntity());
		// 结算货币
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		int settlePricePrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_PRICEPRECISION);
		BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");// 汇率
		BigDecimal qty = (BigDecimal) model.getValue("qty",rowIndex);
		BigDecimal price = (BigDecimal) model.getValue("price",rowIndex);
		BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax",rowIndex);
		BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
		String discountType = (String) model.getValue("discounttype",rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate",rowIndex);
		BigDecimal discountAmount = (BigDecimal) model.getValue("discountamount",rowIndex);
		boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(model.getValue("exchangetype"));
		boolean inputAmount =(boolean) model.getValue("inputamount");// 是否按总额录入
		BillAmountInfo billAmountInfo = new BillAmountInfo();
		billAmountInfo.setTax(isTax);
		billAmountInfo.setInputamount(inputAmount);
		billAmountInfo.setAmount((BigDecimal) model.getValue("amount", rowIndex));
		billAmountInfo.setTaxAmount((BigDecimal) model.getValue("taxamount", rowIndex));
		billAmountInfo.setAmountAndTax((BigDecimal) model.getValue("amountandtax", rowIndex));
		billAmountInfo.setInputamount(inputAmount);
		// The helper always receives a non-negative quantity, so a negative quantity in the row
		// does not change the sign of the computed amounts.
		billAmountInfo.setQty(qty.abs());
		billAmountInfo.setPrice(price);
		billAmountInfo.setPriceAndTax(priceAndTax);
		billAmountInfo.setTaxRate(taxRate);
		billAmountInfo.setDiscountType(discountType);
		billAmountInfo.setDiscountRate(discountRate);
		billAmountInfo.setDiscountAmount(discountAmount);
		billAmountInfo.setExChangeRate(exChangeRate);
		billAmountInfo.setSettlePricePrecision(settlePricePrecision);
		billAmountInfo.setSettleAmtPrecision(settleAmtPrecision);
		billAmountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
		billAmountInfo.setIndirectExRate(isIndirectRate);
		Map<String, Object> amountInfoMap = BillAmountHelper.calAmount(billAmountInfo, isCalDiscountRate);
		//在走单据可操作的时候，一般按以下顺序校验影响关系，避免无限递归
		//taxRate  -->  [ price ｜ priceAndTax ] --> inputAmount -->(discountAmount ⁄ discountRate ) -->[ amount ｜ amountAndTax ]
		model.beginInit();
		//先更新价格
		if(isBackCalculate()) {// 按总额计算
			model.setValue("price", amountInfoMap.get("price"), rowIndex);
			model.setValue("priceandtax", amountInfoMap.get("priceandtax"), rowIndex);
		}else {// 按单价计算
			if(isTax) {// 含税
				model.setValue("price", amountInfoMap.get("price"), rowIndex);
			}else {// 不含税
				model.setValue("priceandtax", amountInfoMap.get("priceandtax"), rowIndex);
			}
		}
		//再更新主金额
		BigDecimal amount = (BigDecimal)amountInfoMap.get("amount");
		BigDecimal taxAmount = (BigDecimal)amountInfoMap.get("taxamount");
		BigDecimal amountAndTax = (BigDecimal)amountInfoMap.get("amountandtax");
		model.setValue("amount",amount,rowIndex);
		model.setValue("taxamount",taxAmount,rowIndex);
		model.setValue("amountandtax",amountAndTax,rowIndex);
		//更新折扣信息
		model.setValue("discountamount", amountInfoMap.get("discountamount"), rowIndex);
		model.setValue("discountrate", amountInfoMap.get("discountrate"), rowIndex);
		model.endInit();
		// Cells written during init are not pushed to the client, so each changed field is
		// refreshed for this row.
		this.getView().updateView("price",  rowIndex);
		this.getView().updateView("priceandtax",  rowIndex);
		this.getView().updateView("amount",  rowIndex);
		this.getView().updateView("taxamount",  rowIndex);
		this.getView().updateView("discountamount",  rowIndex);
		this.getView().updateView("discountrate",  rowIndex);
		this.getView().updateView("amountandtax", rowIndex);
		// Totals run after the row writes so the sums include the new values of this row.
		calcTotalAmount();
	}


	/**
	 * 重新计算表头合计金额并写回表头字段
	 */
	private void calcTotalAmount() {
		IDataModel model = this.getModel();
		for (Map.Entry<String, BigDecimal> entry : AmountHelper.calcTotalAmount(model.getDataEntity(true)).entrySet()) {
			model.setValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 将指定列设置为红色字段
	 * @param view 本例中为：this.getView()
	 * @param redColumns
	 */
	public static void setRedColumn(IFormView view, String[] redColumns, String entryName) {
		String redColor = "#ff0000";
		setColumsColor(redColor, view, redColumns, entryName);
	}

	/**
	 * Sets the grid column property "fc" to the given colour for each listed column; the named
	 * grid must exist on the form.
	 */
	public static void setColumsColor(String redColor, IFormView view, String[] redColumns, String entryName) {
		EntryGrid grid = view.getControl(entryName);
		for (String redColumn : redColumns) {
			grid.setColumnProperty(redColumn, "fc", redColor);
		}
	}

	/**
	 * Makes values absolute only for the listed business type numbers, but grid summaries are
	 * refreshed for every bill with a business type. Both grids must exist on the form.
	 */
	private void setInverse() {
		DynamicObject biztype =(DynamicObject) this.getModel().getValue("biztype");
		if(biztype == null) {
			return;
		}
		String number = biztype.getString("number");
		if(number!=null &&( "1131".equals(number) || "1132".equals(number)) || "1121".equals(number)) {
			// 设置金额字段负负得正
			setInverseValues(this.getModel(),PurAcceptBillConst.getEntryRedColumns(),BILLENTRY);//设置正
			setInverseValues(this.getModel(),PurAcceptBillConst.getAllRedColumns(),"allocationentry");//费用分摊分录金额取正
			setInverseValues(this.getModel(),PurAcceptBillConst.getBillRedColumns() , BILL);
		}
		EntryGrid billentry = (EntryGrid)this.getControl(BILLENTRY);
		billentry.summary();
		EntryGrid allocationEntry = (EntryGrid) this.getControl("allocationentry");
		allocationEntry.summary();
	}

	/**
	 * Null values become zero and every value is replaced by its absolute value, on header fields
	 * for BILL or on each row of the named entry. The whole loop runs under the guard, so these
	 * writes skip changeData and recalculation.
	 */
	private void setInverseValues(IDataModel model , String[] needInverseColumns , String entityName) {
		this.getPageCache().put(STOPCHANGE, "true");
		if(BILL.equals(entityName)) {
			for (String column : needInverseColumns) {
				BigDecimal value = (BigDecimal) model.getValue(column);
				if(value == null) {
					value = BigDecimal.ZERO;
				}
				model.setValue(column, value.abs());
			}
		}else {
			DynamicObjectCollection entrys = model.getEntryEntity(entityName);
			int size = entrys.size();
			for (int i = 0; i < size; i++) {
				for (String column : needInverseColumns) {
					BigDecimal value = entrys.get(i).getBigDecimal(column);
					if(value == null) {
						value = BigDecimal.ZERO;
					}
					//负负得正
					model.setValue(column, value.abs(), i);
				}
			}
		}
		this.getPageCache().put(STOPCHANGE, "false");
	}
	
	/**
	 * The department becomes the new operator's main organization, or null when the operator is
	 * cleared, which also clears recdept. The recdept write is outside the init block, so its
	 * change event fires as usual.
	 */
	private void changeRecoPerotor(Object newValue) {
		Long deptID = null;
		this.getModel().beginInit();
		if(newValue instanceof DynamicObject ) {
			DynamicObject bizuser = (DynamicObject) newValue;
			Long userID = (Long) bizuser.getPkValue();
			if(userID != null) {
				deptID = UserServiceHelper.getUserMainOrgId(userID);
			}
		}
		this.getModel().endInit();
		this.getView().updateView("recoperator");
		this.getModel().setValue("recdept",deptID);
	}

	/**
	 * Returns false when the form has no inputamount control, whatever the model holds; otherwise
	 * returns that flag.
	 */
	private boolean isBackCalculate() {
		Boolean inputamount = Boolean.FALSE ;
		if(this.getControl("inputamount") !=null) {
			inputamount = (Boolean) this.getModel().getValue("inputamount");
		}
		return inputamount;
	}

	/**
	 * 动态设置折扣率小数位数，与结算货币的价格精度一致
	 * */
	private void setDiscountRateScale(Object newValue) {
		int priceRecision = 4;
		if (newValue instanceof DynamicObject) {
			DynamicObject settleCurrency = (DynamicObject) newValue;
			priceRecision = settleCurrency.getInt(CUR_PRICEPRECISION);
		}
		ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(BILLENTRY, "setColEditorProp", new Object[] { "discountrate", "sc", priceRecision });
	}

}
