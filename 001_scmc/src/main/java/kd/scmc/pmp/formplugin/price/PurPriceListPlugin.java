/*
 * Drives the purchase price list bill form on the client. It registers F7, toolbar, row-click and
 * hyperlink listeners, then reacts to form events by filtering base-data pickers, cascading field
 * values and recomputing prices. The stair-price buttons are enabled or disabled through
 * updataStairToolBarap to match the isstairprice flag of the current price row; this is called
 * from binding, row clicks, row adds and deletes, item clicks and property changes. After each
 * bind, the ids of enabled tax rates are queried and kept in the page cache for the tax-rate F7
 * filter. Property cascades run only for manually created bills, and a STOP page-cache flag set
 * during material changes suppresses the nested propertyChanged events.
 */
package kd.scmc.pmp.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pmp.business.helper.PurStairPriceHelper;

/**
 * 采购价目表单
 *
 */
public class PurPriceListPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {
	
	/**
	 * Page-cache key under which queryTaxrate stores the underscore-joined ids of enabled tax
	 * rates, read back by beforeF7Select.
	 */
	public static final String TAXRATE_FILTER = "taxrate_filter";
	
	private static final String TAXRATEID = "taxrateid";
	
	/**
	 * Serves as the field name, the clickable item key and the confirm callback id for the
	 * maintain-stair-price flag.
	 */
	private static final String ISSTAIRPRICE = "isstairprice";
	
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
	
	/**
	 * Hooks this plugin into the F7 pickers of material, unit, tax rate and supplier, each only if
	 * its control exists, and into the isstairprice item, both toolbars and the price entry grid.
	 * The two toolbar controls are used without a null check, so the form must contain
	 * stairtoolbarap and tb_entry.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册组件的F7事件
		// 物料的F7
		BasedataEdit materialEdit = this.getView().getControl("material"); 
		if(materialEdit != null) {
			materialEdit.addBeforeF7SelectListener(this);
		}
		// 计价单位
		BasedataEdit unit = this.getView().getControl("unit");
		if(unit != null) {
			unit.addBeforeF7SelectListener(this);
		}
		// 税率
		BasedataEdit taxrateid = this.getView().getControl("taxrateid");
		if(taxrateid != null) {
			taxrateid.addBeforeF7SelectListener(this);
		}
		// 供应商
		BasedataEdit supplierid = this.getView().getControl("supplierid");
		if(supplierid != null) {
			supplierid.addBeforeF7SelectListener(this);
		}
		
		// 页面组件监听
		this.addItemClickListeners("isstairprice");
		// 注册阶梯工具栏按钮的点击事件
		Toolbar stairToolbar = this.getView().getControl("stairtoolbarap");
		stairToolbar.addItemClickListener(this);
		// 注册行项工具栏按钮的点击事件
		Toolbar entryToolbar = this.getView().getControl("tb_entry");
		entryToolbar.addItemClickListener(this);
		//行点击
		EntryGrid priceentryentity = this.getView().getControl("priceentryentity");
		if(priceentryentity != null) {
			priceentryentity.addRowClickListener(this);
			priceentryentity.addHyperClickListener(this);
		}
		
	}
	
	/**
	 * description: 超链接打开上源单
	 *
	 * @param e
	 * @see HyperLinkClickListener#hyperLinkClick(HyperLinkClickEvent)
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		// Reads adjustbillid from the price row that is current in the grid, not from a row
		// carried by the event, and opens that adjustment bill read-only in a new main tab.
		if("adjustbillno".equals(e.getFieldName())) { // 调价单号跳转
			int row = this.getModel().getEntryCurrentRowIndex("priceentryentity");
			Object adjustbillid = this.getModel().getValue("adjustbillid", row);
			
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("pm_purpriceadjust");
			fsp.setPkId(adjustbillid);
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			fsp.setStatus(OperationStatus.VIEW);
			this.getView().showForm(fsp);
		}
	}

	/**
	 * Before data binds, marks the tax-inclusive or tax-exclusive price as mandatory according to
	 * istax, and starts with the stair buttons disabled; a row click or row add later sets them
	 * from the row.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IDataModel model = this.getModel();
		Boolean istax = (Boolean)model.getValue("istax");
		this.setPriceMustInput(istax);
		updataStairToolBarap(Boolean.FALSE);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// For the adjust operation, passes the selected grid rows to the operation as a
		// comma-separated string variable; for example, selected rows 0, 2 and 5 give selectRows
		// "0,2,5". With no selection the operation is cancelled and a tip naming the bill number
		// is shown.
		if (e.getSource() instanceof FormOperate) {
			FormOperate operate = (FormOperate) e.getSource();
			String key = operate.getOperateKey();
			if ("adjust".equals(key)) { // 调价
				// 检查是否有选中行
				EntryGrid entryGrid = this.getControl("priceentryentity");
				int[] rows = entryGrid.getSelectRows();
				if (rows.length > 0) {
					StringBuilder rowStr = new StringBuilder(String.valueOf(rows[0]));
					for (int i = 1; i < rows.length; i++) {
						rowStr.append(',').append(String.valueOf(rows[i]));
					}
					operate.getOption().setVariableValue("selectRows", rowStr.toString());
				} else {
					String number = (String) this.getModel().getValue("number");
					this.getView().showTipNotification(String.format(ResManager.loadKDString("%s: 请先勾选要调价的价格明细。", "PurPriceListPlugin_7","scmc-pm-formplugin",  new Object[0]), number));
					e.setCancel(true);
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		if (evt.getSource() instanceof FormOperate) {
			FormOperate operate = (FormOperate) evt.getSource();
			String key = operate.getOperateKey();
			// Opens the adjustment bill only when the adjust operation left a non-blank
			// adjustBillId variable in its option; no status is set here, unlike the view mode
			// used by the hyperlink.
			if ("adjust".equals(key) && operate.getOption().getVariables().containsKey("adjustBillId")) { // 跳转到调价单
				String pkId = (String) operate.getOption().getVariableValue("adjustBillId");
				if (!StringUtils.isBlank(pkId)) {
					BillShowParameter fsp = new BillShowParameter();
					fsp.setFormId("pm_purpriceadjust");
					fsp.setPkId(pkId);
					fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(fsp);
				}
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
        // Refreshes the cached tax-rate ids on every bind, so the F7 filter follows the createtime
        // of the bill now shown.
        super.afterBindData(e);
        //把可用税率拼接后存到缓存之中
		queryTaxrate();
	}
	
	
	
	/**
	 * description: F7过滤器
	 *
	 * @param e
	 * @see BeforeF7SelectListener#beforeF7Select(BeforeF7SelectEvent)
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Every registered picker requires a purchasing organization first; without one the picker
		// is cancelled with a tip. Only unit and taxrateid get list filters; material and supplier
		// open unfiltered once org is set.
		String key = e.getProperty().getName();
		IDataModel bill = this.getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		int rowIndex = this.getModel().getEntryCurrentRowIndex("priceentryentity");
		// 检验采购组织
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurPriceListPlugin_1", "scmc-pm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		switch (key) { // 不同属性做不同的处理
		case "unit":
			// Unit choices are limited to the assist units the base-data service returns for the
			// row's master material and base unit. A missing base unit is passed as id 0, while a
			// missing material cancels the picker.
			DynamicObject material = (DynamicObject)bill.getValue("material",rowIndex);
			if(material == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "PurPriceListPlugin_0", "scmc-pm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			DynamicObject mastermaterial = material.getDynamicObject("masterid");
			DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit",rowIndex);
			Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long)baseUnit.getPkValue();
			// 获取主物料、基本单位
			Long masterMaterialId = (Long)mastermaterial.getPkValue();
			List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
			QFilter qFilter = new QFilter("id","in",unitIds);
			showParameter.getListFilterParameter().setFilter(qFilter);
			break;
		case TAXRATEID: //税率
			// 从缓存获取可用税率
			String taxrate_filter = (String) this.getPageCache().get(TAXRATE_FILTER);
			// Cuts off the first and last character of the cached string before splitting on
			// underscores, and an absent cache entry becomes empty; for example, a cached value of
			// the form x101_102x leaves 101_102, which gives ids 101 and 102.
			taxrate_filter = taxrate_filter == null ? "" : taxrate_filter.substring(1, taxrate_filter.length() -1);
			if (StringUtils.isNotEmpty(taxrate_filter)) {
				String[]  taxrateIds = taxrate_filter.split("_");
				List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
				for (String id : taxrateIds) {
					if (id == null || "".equals(id)) {
						continue;
					}
					taxrateIdList.add(Long.valueOf(id));
				}
				QFilter filter = new QFilter("id", "in", taxrateIdList);
				showParameter.getListFilterParameter().setFilter(filter);
			} else {
				// With no cached tax-rate ids the filter 1=-1 matches no record, so the picker
				// opens empty instead of unfiltered.
				QFilter filter =  QFilter.of("1=-1");//过滤掉所有数据
				showParameter.getListFilterParameter().setFilter(filter);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * description: 分录行点击事件
	 *
	 * @param evt
	 * @see RowClickEventListener#entryRowClick(RowClickEvent)
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// A negative row means no row is selected, so the stair buttons are disabled; otherwise
		// they follow that row's isstairprice flag.
		int row = evt.getRow();
		if (row < 0) {
			updataStairToolBarap(Boolean.FALSE);
		} else {
			IDataModel model = this.getModel();
			DynamicObjectCollection priceentryentitys = model.getEntryEntity("priceentryentity");
			DynamicObject priceentryentity = priceentryentitys.get(row);
			updataStairToolBarap((Boolean) priceentryentity.get("isstairprice"));
		}
	}
	
	
    /**
     * description: 新增数据事件
     *
     * @param evt
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // Defaults apply only to manually created bills, as read from the page-cached billcretype,
        // that already carry an org. The org's default currency is written only while currency is
        // still empty, so an existing value is kept.
        String billcretype = (String) getPageCache().get("billcretype"); // 开单类型
        /**
         * 手工开单
         */
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // 默认入账币 - 当入账币为空时才进行赋值
        if (null == getModel().getValue("currency")) {
            DynamicObject currency =  CurrencyHelper.getCurrency((Long) org.getPkValue()); // 获取默认币别
            if (currency != null) {
                getModel().setValue("currency", currency.getPkValue());
            }
        }
        // 按照是否含税控制价格
        Boolean istax = (Boolean)getModel().getValue("istax");
        this.setPriceMustInput(istax);

    }
	
	/**
	 * description: 行添加事件
	 *
	 * @param e
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		String keyName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		//根据监听的实体，进行相关的操作
		switch (keyName) {
		// New stair rows take the parent price row's pricing unit, and their quantities chain: the
		// first row starts at 0 and each later row starts at the end of the row before it. For
		// example, if row 0 ends at 100, a row added at index 1 gets a start of 100.
		case "purstairprice": //阶梯价格分录新增行
			DynamicObject parent = (DynamicObject) model.getEntryEntity("purstairprice").getParent();
			// 计价单位
			DynamicObject unit = parent.getDynamicObject("unit");
			// 复制行项多行 - 循环
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				if (unit != null) {
					model.setValue("unitid", unit, rowIndex);
				}
				if (rowIndex == 0) { // 第一行
					model.setValue("stairqtystart", BigDecimal.ZERO, 0);
				}

				if (rowIndex != 0 ) {
					// 起始为前一行的止
					model.setValue("stairqtystart", model.getValue("stairqtyend",rowIndex-1), rowIndex);
				}
			}
			model.updateCache();
			break;
		case "priceentryentity":
			DynamicObjectCollection priceEntryEntities = model.getEntryEntity("priceentryentity");
			// Decides from the grid's current row, not from the rows in the event. A stair row
			// enables the stair buttons; otherwise they are disabled and the purstairprice entries
			// are cleared.
			int row = this.getModel().getEntryCurrentRowIndex("priceentryentity");
			DynamicObject priceEntryEntity = priceEntryEntities.get(row);
			Boolean isStairPrice = priceEntryEntity.getBoolean("isstairprice");
			if (isStairPrice) {
				updataStairToolBarap(Boolean.TRUE);
			} else {
				updataStairToolBarap(Boolean.FALSE);
				//显示出来要删除数据
				this.getModel().deleteEntryData("purstairprice");
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * description: 行删除事件
	 *
	 * @param e
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String keyName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		switch (keyName) {
		case "priceentryentity": // 删除了
			DynamicObjectCollection priceentryentitys = model.getEntryEntity("priceentryentity");
			// After a deletion the buttons follow the flag of whichever price row is now current;
			// with no rows left they are disabled.
			if (priceentryentitys.size() != 0) {
				int row = this.getModel().getEntryCurrentRowIndex("priceentryentity");
				DynamicObject priceentryentity = priceentryentitys.get(row);
				updataStairToolBarap((Boolean) priceentryentity.get("isstairprice"));
			} else {
				updataStairToolBarap(Boolean.FALSE);
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * description: 根据选择的值来更新阶梯价格工具栏的显示
	 *
	 * @param flag
	 */
	private void updataStairToolBarap(Boolean flag) {
		// Enables or disables the four stair-grid buttons (check, add, insert, delete) together
		// with the same flag.
		this.getView().setEnable(flag, new String[] { "staircheck", "stairaddrow", "stairinsertrow", "stairdeletrow" });
		
	}
	
	/**
	 * description: 页面组件点击
	 *
	 * @param e
	 * @see AbstractBillPlugIn#itemClick(ItemClickEvent)
	 */
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		switch(itemKey) {
		// Clicking the isstairprice item asks for Yes/No/Cancel confirmation. The answer is
		// handled in confirmCallBack under the same id, where any answer but Yes sets the flag
		// back to true.
		case ISSTAIRPRICE:
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(ISSTAIRPRICE, this);
			view.showConfirm(ResManager.loadKDString("切换会清空阶梯价格数据，是否确认切换？", "PurPriceListPlugin_2","scmc-pm-formplugin", new Object[0]),
					MessageBoxOptions.YesNoCancel, confirmCallBackListener);
			break;
		case "staircheck":
			// 获取价格明细父
			DynamicObject priceEntryEntity = (DynamicObject) ((DynamicObjectCollection)model.getValue("purstairprice")).getParent();
			// 获取阶梯价格
			DynamicObjectCollection purStairPrices = (DynamicObjectCollection)model.getValue("purstairprice");
			// 获取价格下限
			BigDecimal minPrice = priceEntryEntity.getBigDecimal("pricefloor");
			// 获取价格上限
			BigDecimal maxPrice = priceEntryEntity.getBigDecimal("priceceiling");
			int checkStairPrice = PurStairPriceHelper.getCheckStairPrice(minPrice, maxPrice, purStairPrices);
			view.updateView("purstairprice");
			// 如果检查数据不为空,显示出检查的错误信息
			if (checkStairPrice != 0){
				String msg = PurStairPriceHelper.getDetailMsg(checkStairPrice);
				view.showErrorNotification(msg);
			} else {
				view.showSuccessNotification(ResManager.loadKDString("未发现错误。", "PurPriceListPlugin_4","scmc-pm-formplugin", new Object[0]));
			}
			
			break;
		case "bar_addrow":
			// Adding a price row from the entry toolbar disables the stair buttons up front;
			// afterAddRow then sets them from the current row.
			updataStairToolBarap(Boolean.FALSE);
			break;
		}
	}
    /**
     * description: 页面组件即将点击
     *
     * @param e
     * @see IBeforeItemClickListener#beforeItemClick(BeforeItemClickEvent)
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        IDataModel model = this.getModel();
        // The stair check needs at least two stair rows; with zero or one the click is cancelled
        // and a tip is shown.
        DynamicObjectCollection purStairPrices = (DynamicObjectCollection) model.getValue("purstairprice");
        switch (itemKey) {
            case "staircheck":
            	if (purStairPrices.size() <= 1) {
            		this.getView().showTipNotification(ResManager.loadKDString("阶梯价格分录需要至少有2行数据。", "PurPriceListPlugin_5","scmc-pm-formplugin", new Object[0]));
            		e.setCancel(true);
            		return;
            	}
            	break;
            default:
                break;
        }
    }
	
	/**
	 * description: 属性变更事件
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
        // Cascades run only for manually created bills, and they are skipped entirely while
        // applyMaterialNoChange has the STOP flag set in the page cache.
        String billcretype = (String) getPageCache().get("billcretype"); // 开单类型
        /**
         * 手工开单
         */
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        
        if("STOP".equals(this.getPageCache().get("STOP"))) {
            return;
        }
        
		String key = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Most cases use only the first change's new value and row index. Only taxrateid, price
		// and priceandtax loop over every change, so a batch edit recalculates each affected row.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int index = e.getChangeSet()[0].getRowIndex();
		IDataModel model = this.getModel();
		DynamicObjectCollection purStairPrices = (DynamicObjectCollection)model.getValue("purstairprice");
		DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
		switch (key) {
		case TAXRATEID: // 税率id 联动税率
			for (ChangeData changeData : valueSet) {
				int rowIndex = changeData.getRowIndex();
				// The tax rate number is copied to the row first, because calculatePrice reads
				// taxrate back from the model.
				changeTaxRateID(changeData.getNewValue(),rowIndex);
				this.calculatePrice(rowIndex);
			}
			break;
		case "istax":
			this.applyIsTaxChanged((Boolean) newValue);
			break;
		case "material":
			this.applyMaterialNoChange((DynamicObject) newValue,index,purStairPrices);
			this.setDefaultTaxRate((DynamicObject) newValue, index);
			// Clearing the material also clears the unit on every stair row and refreshes that
			// grid.
			if(newValue == null) {
				// 获取阶梯价格分录
				DynamicObjectCollection stairPriceEntities = model.getEntryEntity("purstairprice");
				for (DynamicObject stairPriceEntity : stairPriceEntities) {
					stairPriceEntity.set("unitid", null);
				}
				this.getView().updateView("purstairprice");
			}
			break;
		case "price":
		case "priceandtax":
			for (ChangeData changeData : valueSet) {
				int rowIndex = changeData.getRowIndex();
				this.calculatePrice(rowIndex);
			}
			break;
		case "unit":
			DynamicObject unit = (DynamicObject) dataEntity.getDynamicObject("unit");
			if(purStairPrices.size() == 0) {
				break;
			}
			// The stair rows mirror the price row's pricing unit: a cleared unit blanks unitid on
			// each stair row, otherwise each gets the new unit. An empty stair grid is left alone.
			if(unit == null) {
				for (int i = 0; i < purStairPrices.size(); i++) {
					model.setValue("unitid", null, i);
				}
				break;
			}
			for (int i = 0; i < purStairPrices.size(); i++) {
				model.setValue("unitid", unit, i);
			}
			break;
		case "pricelisttypeid":
			DynamicObject priceListType = (DynamicObject) dataEntity.getDynamicObject("pricelisttypeid");
			if(priceListType == null) {
				return;
			}
			// A stair price list type switches isstair on; a cleared type returns without touching
			// anything.
			if (priceListType.getBoolean("isstair")) { //阶梯
				model.setValue("isstair", Boolean.TRUE);
			} else if (!(boolean)model.getValue("isstair")) {
				model.setValue("isstair",Boolean.FALSE);
			}
			break;
		case "isstair": // 是否阶梯
			this.isStairChange((Boolean)newValue);
			break;
		case ISSTAIRPRICE:
			this.isStairPriceChange((Boolean)newValue, purStairPrices,key);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * description: 是否阶梯变更
	 *
	 * @param newValue
	 */
	private void isStairChange(Boolean newValue) {
		// Turning isstair on disables the stair buttons. Turning it off is refused while any price
		// row still has isstairprice checked: a tip is shown, isstair is written back to true and
		// the buttons are enabled. Otherwise the buttons stay disabled.
		if(newValue != null && newValue){
			updataStairToolBarap(Boolean.FALSE);
		}
		if (newValue != null && !newValue) {
			DynamicObjectCollection priceentryentitys = this.getModel().getEntryEntity("priceentryentity");
			boolean isError = false;
			for (DynamicObject priceentryentity : priceentryentitys) {
				Boolean isstairprice = (Boolean)priceentryentity.get("isstairprice");
				if (isstairprice) { // 存在维护阶梯价格的行，不允许修改为“否”
					isError = true;
					break;
				}
			}
			if (isError) {
				this.getView().showTipNotification(ResManager.loadKDString("所有行均不维护阶梯价格时，允许修改为“否”。", "PurPriceListPlugin_6","scmc-pm-formplugin", new Object[0]));
				this.getModel().setValue("isstair", Boolean.TRUE);
				updataStairToolBarap(Boolean.TRUE);
			} else {
				updataStairToolBarap(Boolean.FALSE);
			}
		}
	}
	
	/**
	 * description: 是否维护阶梯价格勾选
	 *
	 * @param newValue
	 * @param purStairPrices
	 * @param key
	 */
	private void isStairPriceChange(Boolean newValue, DynamicObjectCollection purStairPrices,String key) {
		// Checking isstairprice enables the stair buttons and, if the stair grid is empty, inserts
		// one row so there is a first step to fill in. Unchecking disables them, and asks for
		// confirmation under the same callback id only when stair rows exist; with no rows nothing
		// is asked.
		if(newValue != null && newValue){
			updataStairToolBarap(Boolean.TRUE);
			// 阶梯价格分录中没有数据，勾选时新增一行
			if(purStairPrices.size() == 0) {
				this.getModel().insertEntryRow("purstairprice", 1);
				this.getView().updateView("purstairprice");
			}
			
		} else {
			updataStairToolBarap(Boolean.FALSE);
			// 阶梯价格分录中没有数据，不弹提示
			if(purStairPrices.size() != 0) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
				String confirmTip = ResManager.loadKDString("切换会清空阶梯价格数据，是否确认切换？", "PurPriceListPlugin_2","scmc-pm-formplugin", new Object[0]);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			}
		}
	}
	
	/**
	 * description: 弹框回调事件
	 *
	 * @param evt
	 * @see IConfirmCallBack#confirmCallBack(MessageBoxClosedEvent)
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		switch (key) {
		case ISSTAIRPRICE:
			// Yes clears the flag and deletes the stair entries; No or closing the box sets the
			// flag back to true.
			if(evt.getResult() == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				// 变量标识
				operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
				this.getModel().setValue(ISSTAIRPRICE, Boolean.FALSE);
				this.getModel().deleteEntryData("purstairprice");
			} else {
				this.getModel().setValue(ISSTAIRPRICE, Boolean.TRUE);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * description: 物料编号发生变更
	 *
	 * @param material
	 * @param row
	 * @param purStairPrices
	 */
	private void applyMaterialNoChange(DynamicObject material, int row,DynamicObjectCollection purStairPrices) {
		// 联动赋值期间不处理属性变更事件
	    this.getPageCache().put("STOP","STOP");
		//处理联动带出字段
	    this.getModel().setValue("taxrate", null , row);
		// With STOP set in the page cache, every field this material drove is cleared so nothing
		// from the previous material remains. The propertyChanged events raised by these setValue
		// calls return early, so there is no tax recalculation or unit cascade during this method.
		this.getModel().setValue("price", null,row);
		this.getModel().setValue("baseunit",null,row);
		this.getModel().setValue("pricefloor",null,row);
		this.getModel().setValue("priceceiling",null,row);
		this.getModel().setValue("taxrateid",null,row);
		this.getModel().setValue("priceandtax",null,row);
		this.getModel().setValue("unit",null,row);
		this.getModel().setValue("unitpriceqty",null,row);
        this.getModel().setValue("auxpty",null,row);
		
		// For a chosen material, the base unit comes from the master material and the pricing unit
		// from the material's purchaseunit, which is also copied to every stair row. unitpriceqty
		// is reset to 1.
		if (material != null) {
			//处理联动带出字段
			DynamicObject masterMaterial = material.getDynamicObject("masterid"); // 主物料
			if(masterMaterial.getDynamicObject("baseunit") != null) {
				this.getModel().setValue("baseunit",masterMaterial.getDynamicObject("baseunit").getPkValue(),row); // 基本单位
			}
			if(material.getDynamicObject("purchaseunit") != null) {
				this.getModel().setValue("unit",material.getDynamicObject("purchaseunit").getPkValue(),row); // 采购单位
				// 设置阶梯价格单位
				if(purStairPrices.size() != 0) {
					for (int i = 0; i < purStairPrices.size(); i++) {
						this.getModel().setValue("unitid", material.getDynamicObject("purchaseunit").getPkValue(), i);
					}
				}
				
			}
			this.getModel().setValue("unitpriceqty",1,row);
		}
		// Clearing STOP with null turns cascades back on. setDefaultTaxRate runs after this, so
		// its taxrateid write triggers changeTaxRateID and calculatePrice.
		this.getPageCache().put("STOP", null);
		
	}
	
	/**
	 * description: 当带出的税率取不到值的情况，默认取供应商的税率
	 *
	 * @param material
	 * @param rowIndex
	 */
	private void setDefaultTaxRate(DynamicObject material,int rowIndex) {
		// Prefers the master material's tax rate: its primary key goes to taxrate and its masterid
		// string goes to taxrateid. When the material has no rate, it falls back to the header
		// supplier's tax rate and sets only taxrateid. A null material, or a supplier without a
		// rate, sets nothing.
		Optional.ofNullable(material).ifPresent(m -> {// 物料不为空的情况
			// 取物料维度的税率
			Optional<DynamicObject> taxrate = Optional.ofNullable(m.getDynamicObject("masterid.taxrate"));
			if(taxrate.isPresent()) {
				String taxrateId = taxrate.get().getString("masterid");
				this.getModel().setValue("taxrate", taxrate.get().getPkValue(), rowIndex);
				this.getModel().setValue(TAXRATEID, taxrateId, rowIndex);
			} else {
				// 取供应商的税率
				Optional.ofNullable(this.getModel().getValue("supplierid")).flatMap(supplier
						-> Optional.ofNullable(((DynamicObject) supplier).getDynamicObject("taxrate")))
				.ifPresent(supplierTaxRate -> this.getModel().setValue(TAXRATEID, supplierTaxRate.getPkValue(), rowIndex));
			}
		});
	}
	
	/**
	 * description: 当改变税率ID之后，税率同步变更
	 *
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeTaxRateID(Object newValue,int rowIndex) {
		IDataModel model = this.getModel();
		// A selected tax rate copies its taxrate number to the row. Anything else, such as a
		// cleared picker, sets the rate to 0, which calculatePrice then treats as no tax.
		if(newValue instanceof DynamicObject) {
			DynamicObject taxRateID = (DynamicObject) newValue;
			model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
		} else {
			model.setValue("taxrate", 0, rowIndex);
		}
	}
	
	
	/**
	 * description: 判断含税，切换含税价或未含税价必录
	 *
	 * @param newValue
	 */
	private void applyIsTaxChanged(Boolean newValue) {
		this.setPriceMustInput(newValue);
	}
	
	/**
	 * description: 切换价格的必录
	 *
	 * @param istax
	 */
	private void setPriceMustInput(Boolean istax) {
		// 当含税的时候，校验含价必录
		AmountEdit priceAndTaxControl = this.getView().getControl("priceandtax");
		// Exactly one of the two price fields is mandatory: the tax-inclusive price when istax is
		// true, the tax-exclusive price otherwise.
		AmountEdit priceControl = this.getView().getControl("price");
		if (istax) {
			priceAndTaxControl.setMustInput(true);
			priceControl.setMustInput(false);
		} else {
			priceAndTaxControl.setMustInput(false);
			priceControl.setMustInput(true);
		}
	}
	
	/**
	 * description: 计算含税价和未含税价
	 * 
	 * 	1、含税价 = 未税价 *(1 + 税率)
	 * 	2、未含税价 = 含税价 /(1  + 税率)
	 * @param rowIndex
	 */
	private void calculatePrice(int rowIndex) {
		// 起始保留位数
		int precision = 10;
		// 获取未含税价
		BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
		// 获取含税价
		BigDecimal priceAndTax = (BigDecimal)this.getModel().getValue("priceandtax", rowIndex);
		// 获取税率
		BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
		
	    // Without a tax rate no price is derived. The rate is held as a percentage, hence the
	    // division by 100.
	    if(taxRate == null) {
	        return;
	    }
		// 需要除以100
		taxRate = taxRate.divide(new BigDecimal(100));
		//获取是否含税的状态 true为含税
		Boolean istax = (Boolean) this.getModel().getValue("istax");
		// The field that istax makes mandatory is the source, and the other is derived from it.
		// Tax-inclusive: price = priceandtax / (1 + rate) at 10 decimals, where rounding mode 4 is
		// half-up; for example, priceandtax 113 at rate 13 gives 113 / 1.13 = 100.0000000000.
		// Tax-exclusive: priceandtax = price * (1 + rate) with no rounding; price 100 at rate 13
		// gives 113.00. A null source leaves the target untouched.
		if(istax) {
			if(priceAndTax != null) {
				// 计产未含税价 = 含税价 /(1  + 税率)
				price = priceAndTax.divide((BigDecimal.ONE.add(taxRate)), precision, 4);
				this.getModel().setValue("price", price, rowIndex);
			}
		} else {
			if(price != null) {
				priceAndTax = price.multiply((BigDecimal.ONE.add(taxRate)));
				// 计产含税价
				this.getModel().setValue("priceandtax", priceAndTax, rowIndex);
			}
			
		}
	}
	
	/**
	 * description: 查询税率
	 *
	 */
	private void queryTaxrate() {
		// Keeps the tax rates valid at the bill's createtime: active on or before it, expiring
		// after it or never, and enabled.
		Date bizTime = (Date)this.getModel().getValue("createtime");
		// 设置三个条件
		QFilter q1 = new QFilter("activedate","<=",bizTime);
		QFilter q2 = new QFilter("expdate",">",bizTime);
		QFilter q3 = q2.or(QFilter.isNull("expdate"));
		q1.and(q3).and(new QFilter("enable", "=", "1"));
		
		Map<Object, DynamicObject> bdTaxrate = BusinessDataServiceHelper.loadFromCache("bd_taxrate",
				"id", new QFilter[] {q1});
		// Collects each rate's primary key as a string and stores the keys joined by underscores;
		// for example, ids 101 and 102 become 101_102. With no rates found, the cache entry is
		// left as it was.
		List taxratelist = new ArrayList(bdTaxrate.size());
		Iterator<Map.Entry<Object, DynamicObject>> iterator = bdTaxrate.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Object, DynamicObject> next = iterator.next();
			Object pkValue = next.getValue().getPkValue();
			taxratelist.add(pkValue.toString());
		}
		
		if (taxratelist.size() > 0) {
			this.getPageCache().put(TAXRATE_FILTER, SerializationUtils.toJsonString(String.join("_",taxratelist)));	
		}
	}
	
}
