/*
 * Runs the edit form of an outsourced processing order: it opens pickers and lookups and fills in
 * each entry row's BOM, route, lot, unit and amount fields. Clicks on the transaction type, BOM
 * name, route name and batch number fields open list forms, and each selection comes back through
 * closedCallBack and is written to the current entry row. Field changes reach propertyChanged,
 * which picks the BOM for a row from its material, the order's transaction type and feed type, and
 * the row's BOM explode time. It also switches the batch number field on or off from the
 * material's inventory settings and recalculates amounts and header totals. The operation hooks
 * check the BOM and transaction type before save or submit, refuse to copy rows whose BOM is
 * disabled, and after an operation generate lot numbers, stamp the bill number on rows or open
 * component lists. All of this shares the bill model; multi-field writes sit between beginInit and
 * endInit and are followed by updateView so the grid shows them.
 */
package kd.scmc.pm.formplugin.om;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.common.om.enums.FeedTypeEnum;
import kd.scmc.pm.common.om.helper.OrderSelectLotMain;
import kd.scmc.pm.common.om.helper.PurOrderHelper;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;
import kd.scmc.pm.common.om.utils.ManuFactureTraceUtils;
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
 * @desc 委外加工单编辑插件
 */
public class PurOrderEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener, EntryGridBindDataListener {
    // 日志记录对象
    private static final Log logger = LogFactory.getLog(PurOrderEdit.class);

	// 物料
	private static final String MASTERID = "masterid";
	
	// 提交按钮
	private static final String KEY_SUBMIT = "submit";
	// 保存按钮
	private static final String KEY_SAVE = "save";
	// 分录
	private static final String KEY_BILLENTRY = "billentry";
	// 批号
	private static final String BATCH_NO = "batchno";

	// 组织
	private static final String ORG = "org";

	/**
	 * Starting value for the three running totals in calAllAmount.
	 */
	private static final BigDecimal ZERO = BigDecimal.ZERO;
	/**
	 * Name of the currency field that holds amount precision; calAllAmount uses 10 when the
	 * currency itself is empty.
	 */
	private final  String CUR_AMTPRECISION = "amtprecision";
	
	/**
	 * Wires this plugin to the form: click handling for the picker fields, F7 filtering for
	 * material and configured code, and the entry grid's bind-data event that refreshes batch
	 * number enablement.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 委外类型计划控件注册事件
		addClickListeners("transouttypeid");
		// BOM名称注册事件
		addClickListeners("bomname");
		// 工艺路线注册事件
		addClickListeners("routename");

		// 物料前序过滤
		BasedataEdit material = this.getView().getControl("material");
		// The unit and configured code F7 branches in beforeF7Select run only if those controls
		// route their events here; only material and, when present, configured code are registered
		// in this method.
		material.addBeforeF7SelectListener(this);

		// 配置组合编码物料过滤
		BasedataEdit configuredCodeEdit = this.getView().getControl("configuredcode");
		// The configured code control may be absent from the form layout, so it is registered only
		// when found.
		if (configuredCodeEdit != null) {
			configuredCodeEdit.addBeforeF7SelectListener(this);
		}

		// Batch number clicks go to click(), which hands lot selection to OrderSelectLotMain.
		addClickListeners("batchno");

		// 分录绑定数据事件
		EntryGrid entryGrid = this.getView().getControl(KEY_BILLENTRY);
		// Every entry grid data bind calls entryGridBindData, so batch number enablement is
		// re-applied to each bound row.
		entryGrid.addDataBindListener(this);
	}

	/**
	 * Each case key here must match a key passed to addClickListeners; any other key is ignored.
	 */
	@Override
	public void click(EventObject evt) {
		Control sourceField = (Control) evt.getSource();
		String key = sourceField.getKey();
		switch (key) {
			case "transouttypeid":						//委外事务类型
				showTransList();
				break;
			case "bomname":								//BOM名称
				showBomList();
				break;
			case "routename":							//工艺路线
				showRouteList();
				break;
			case "batchno":								//显示生产批号
				// The helper receives this plugin, the view, the model and the entry key, and
				// presents the lot picker for the entry.
				OrderSelectLotMain.showPageLotMainfileList(this, this.getView(), this.getModel(), KEY_BILLENTRY);
                break;
            default:
                break;
		}
	}

	/**
	 * BOM列表
	 */
	private void showBomList() {
		// Opens the BOM list for the first selected entry row, filtered to BOMs valid for that
		// row's material; the choice returns under action id "bomname".
		EntryGrid entryGrid = this.getView().getControl(KEY_BILLENTRY);
		// 是否选中行
		if (entryGrid.getSelectRows().length==0) {
			// 当前没有选中行
			return;
		}
		// Only the first selected row is used when several are selected.
		final int rowIndex = entryGrid.getSelectRows()[0];

		// 当前的物料编码
		DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
		if (mftmaterial==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入物料。", "PurOrderEdit_0", "scmc-mm-om", new Object[0]));
			return;
		}

		// Opened as a single-select list (false), so the callback reads only the first selected
		// row.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("pdm_mftbom", false);
		List<QFilter> qfilters = getBOMListFilter(mftmaterial, rowIndex);
		showParameter.getListFilterParameter().setQFilters(qfilters);

		// The action id must equal the "bomname" case in closedCallBack, or the selection is
		// dropped.
		CloseCallBack closeCallBack = new CloseCallBack(this, "bomname");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 获取BOM过滤条件
	 *
	 * @param mftmaterial
	 * @param rowIndex
	 * @return
	 */
	private List<QFilter> getBOMListFilter(final DynamicObject mftmaterial, final int rowIndex) {
		// Builds one id-in filter for the BOM picker. It runs two queries, one for BOMs whose
		// version covers the row's explode time and one for BOMs with no version, and merges their
		// ids. For example, when the explode time is empty, the first list holds only the shared
		// base filter, so it already returns every matching BOM and the no-version query adds
		// nothing new.
		List<QFilter> filtersA = new ArrayList<>();
		List<QFilter> filtersB = new ArrayList<>();

		// Matches BOMs by the material's master record, so any variant of the same master
		// qualifies.
		QFilter qfilter = new QFilter("material.masterid", QCP.equals, mftmaterial.getDynamicObject("masterid").getPkValue());

		final Object transId = this.getModel().getValue("transactiontype");
		final DynamicObject  transactionType = BusinessDataServiceHelper.loadSingle(transId,"mpdm_transactout");
		// With no transaction type loaded, BOM type is not restricted; only feed type "A" with a
		// non-empty BOM type list narrows it.
		if (null != transactionType) {
			final  String feedtype = transactionType.getString("feedtype");// 投料方式
			// 委外BOM，新增BOM类型条件
			if ("A".equals(feedtype)) {
				DynamicObjectCollection bomTypes = transactionType.getDynamicObjectCollection("bomtypes");
				if (bomTypes != null && bomTypes.size() > 0) {
					Set<Long> bomTypeIds = new HashSet<>(16);
					for (DynamicObject bomType : bomTypes) {
						bomTypeIds.add(bomType.getLong("fbasedataid_id"));
					}
					qfilter.and(new QFilter("type", QCP.in, bomTypeIds));
				}
			}
		}
		// Only BOMs with status C and enable 1 are offered.
		qfilter.and(new QFilter("status", QCP.equals, "C"));
		qfilter.and(new QFilter("enable", QCP.equals, "1"));
		// 配置组合关联物料过滤
		final Object configuredCode = this.getModel().getValue("configuredcode",rowIndex);
		// When the row has a configured code, a BOM passes if it carries that code or if its type
		// purpose is "B"; a row without a code adds no such restriction.
		if (configuredCode instanceof DynamicObject) {
			QFilter qfilterConfig = new QFilter("configuredcode.id",QCP.equals,((DynamicObject)configuredCode).getPkValue());
			qfilterConfig.or(new QFilter("type.purpose", QCP.equals, "B"));
			qfilter.and(qfilterConfig);
		}

		// The same base filter object goes into both lists; each list then gets its own version
		// condition.
		filtersA.add(qfilter);
		filtersB.add(qfilter);

		// The version window is half-open: effect date on or before the explode time and invalid
		// date strictly after it.
		Date expendbomtime = (Date) this.getModel().getValue("expendbomtime",rowIndex);
		if (expendbomtime != null) {
			QFilter qfilter1 = new QFilter("version.effectdate", QCP.less_than_or_equals, expendbomtime)
					.and(new QFilter("version.invaliddate", QCP.large_than, expendbomtime));
			filtersA.add(qfilter1);
		}
		// Version 0 marks a BOM without a version; such BOMs skip the date window.
		filtersB.add(new QFilter("version", QCP.equals, 0L));


		// 获取版本有效的BOM
		List<QFilter> filters2 = new ArrayList<>();
		// A set, so a BOM returned by both queries is listed once.
		Set<Object> ids = new HashSet<>();
		// The DataSet is opened in try-with-resources so it is closed even if reading a row fails.
		try (DataSet dataSets = QueryServiceHelper.queryDataSet("query-pdm_mftbom", "pdm_mftbom", "id", filtersA.toArray(new QFilter[0]), null)) {
			while (dataSets.hasNext()) {
				Row next = dataSets.next();
				Object id = next.get("id");
				ids.add(id);
			}
		}
		// 获取无版本的BOM
		try (DataSet dataSets = QueryServiceHelper.queryDataSet("query-pdm_mftbom", "pdm_mftbom", "id", filtersB.toArray(new QFilter[0]), null)) {
			while (dataSets.hasNext()) {
				Row next = dataSets.next();
				Object id = next.get("id");
				ids.add(id);
			}
		}
		// The picker then filters purely on these ids; the original conditions are not passed to
		// it.
		filters2.add(new QFilter("id", "in", ids));

		return filters2;
	}

	/**
	 * 委外类型列表
	 */
	private void showTransList() {
		// Opens the transaction type list for the header organisation; without an organisation it
		// shows a tip and stops.
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“采购组织”。", "PurOrderEdit_1", "scmc-mm-om", new Object[0]));
			return;
		}

		// The same filters are reused by setDefaultTrans, so the picker and the default choice see
		// the same set of types.
		List<QFilter> filters = getTransactionTypeQFilters(org.getLong("id"));
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_transactout", false);
		
		showParameter.getListFilterParameter().setQFilters(filters);
		CloseCallBack closeCallBack = new CloseCallBack(this, "transouttypeid");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 委外事务类型过滤条件
	 *
	 * @param orgId
	 * @return
	 */
	private List<QFilter> getTransactionTypeQFilters(final Long orgId) {
		// Returns the organisation's base data filter narrowed to status C and enable 1, plus a
		// second filter on the business type when the header has one.
		List<QFilter> filters = new ArrayList<>();
		QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactout",orgId);
		qfilter.and(new QFilter("status", QCP.equals, "C"));
		qfilter.and(new QFilter("enable", QCP.equals, "1"));
		filters.add(qfilter);

		// Without a business type the list is not narrowed by it.
		final DynamicObject biztypeInfo = (DynamicObject) getModel().getValue("biztype");
		if (biztypeInfo !=null) {
			QFilter filter2 = new QFilter("transactiontype", QCP.equals, biztypeInfo.getPkValue());
			filters.add(filter2);
		}
		return filters;
	}

	/**
	 * 委外工艺
	 */
	private void showRouteList() {
		// Opens the route list for the first selected row's material; the choice returns under
		// action id "routename".
		EntryGrid entryGrid = this.getView().getControl(KEY_BILLENTRY);
		// 是否选中行
		if (entryGrid.getSelectRows().length==0) {
			// 当前没有选中行
			return;
		}
		final int rowIndex = entryGrid.getSelectRows()[0];
		final	DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
		if (material==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入物料信息。", "PurOrderEdit_2", "scmc-mm-om", new Object[0]));
			return;
		}
		List<QFilter> filters = new ArrayList<>();
		// Routes are matched on the material's master record, cast directly from the masterid
		// property.
		QFilter qfilter = new QFilter("material", QCP.equals, ((DynamicObject) material.get("masterid")).getPkValue());
		qfilter.and(new QFilter("status", QCP.equals, "C"));
		qfilter.and(new QFilter("enable", QCP.equals, "1"));

		filters.add(qfilter);

		ListShowParameter showParameter = ShowFormHelper.createShowListForm("pdm_route", false);
		showParameter.getListFilterParameter().setQFilters(filters);
		CloseCallBack closeCallBack = new CloseCallBack(this, "routename");
		showParameter.setCloseCallBack(closeCallBack);

		this.getView().showForm(showParameter);
	}

	/**
	 * Dispatches a closed picker by its action id; every branch writes to the entry's current row,
	 * not to the grid selection.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionKey = e.getActionId();
		Object returnData = e.getReturnData();
		// Nothing returned means nothing to apply, so all fields stay as they were.
		if (returnData == null) {
			return;
		}
		switch (actionKey) {
			case "transouttypeid":				//委外事务类型
				closedCallBackTrasactOut(returnData);
				break;
			case "bomname":						//BOM名称
				closedCallBackBom(returnData);
				break;
			case "routename":					//工艺路线
				closedCallBackRout(returnData);
				break;
			case "pm_om_selectlot":				//批次管理
				closedCallBackLot(returnData);
				break;
			default:
				break;
		}

	}

	/**
	 * 弹窗选择批号的回调
	 * @param returnData
	 */
	private void closedCallBackLot(Object returnData) {
		// A lot selection arrives as a map; the lot number goes into batchno and the lot id into
		// the lot reference field of the current row.
		if (returnData instanceof Map) {
			Map<String, Object> lotAttr = (Map<String, Object>) returnData;

			IDataModel model = this.getModel();
			// The current row is taken from the model when the picker closes.
			int rowIndex = this.getSelectEntryRowIndex();
			// 设置批号和lotid
			model.setValue(BATCH_NO, lotAttr.get("lotnumber"), rowIndex);
			model.setItemValueByID("lot",lotAttr.get("lotid"), rowIndex);
		}
	}

	/**
	 * 工艺回调
	 * @param returnData
	 */
	private void closedCallBackRout(Object returnData) {
		// Loads the first selected route; if the record cannot be loaded, the row's route fields
		// are cleared instead of left stale.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			// Single-select list, so the first row is the choice.
			Object pk = rows.get(0).getPrimaryKeyValue();
			DynamicObject route = BusinessDataServiceHelper.loadSingle(pk, "pdm_route");
			int currentRowIndex = this.getSelectEntryRowIndex();
			if (route != null) {
				setRouteInfo(route,currentRowIndex);

			} else {
				clearRouteinfo(currentRowIndex);
			}

		}
	}

	/**
	 * BOM回调
	 * @param returnData
	 */
	private void closedCallBackBom(Object returnData) {
		// Loads the first selected BOM and copies its number, version, ECN and replace number to
		// the current row, or clears them if it no longer loads.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			Object pk = rows.get(0).getPrimaryKeyValue();
			DynamicObject bom = BusinessDataServiceHelper.loadSingle(pk, "pdm_mftbom");
			int currentRowIndex = this.getSelectEntryRowIndex();
            if (bom != null) {
                setBomInfo(bom,currentRowIndex);
            } else {
                clearBOMinfo(currentRowIndex);
            }

		}

	}

	/**
	 * 委外事务类型回调
	 * @param returnData
	 */
	private void closedCallBackTrasactOut(Object returnData) {
		// Writes both the display name (transouttypeid) and the key (transactiontype); setting
		// transactiontype also runs transactionTypeChanged through propertyChanged.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			Object pk = rows.get(0).getPrimaryKeyValue();
			DynamicObject trans = BusinessDataServiceHelper.loadSingle(pk, "mpdm_transactout");
			if (trans!= null) {
				// The name field is filled before the key, so propChangeTransactionName sees a
				// non-empty value and leaves the key alone.
				getModel().setValue("transouttypeid", trans.get("name"));
				getModel().setValue("transactiontype", pk);
			}else {
				getModel().setValue("transouttypeid",null);
				getModel().setValue("transactiontype", null);
			}
		}
	}


	/**
	 * 获取当前选中行
	 *
	 * @return
	 */
	public int getSelectEntryRowIndex() {
		// Row index used by the picker callbacks; it comes from the model's current row of the
		// billentry entry.
		return getModel().getEntryCurrentRowIndex(KEY_BILLENTRY);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Routes each changed field to its handler; header fields (supplier, transaction type)
		// affect the whole order, the others one entry row.
		String propertyName = e.getProperty().getName();
		// Only the first change set item is used; its row index tells which entry row changed.
		ChangeData cd = e.getChangeSet()[0];
		switch (propertyName) {
			case "supplier":						// 供应商
				calAllAmount();
				break;
			case "transactiontype":					// 事务类型
				transactionTypeChanged(e);
				break;
			case "transouttypeid":					// 委外类型
				propChangeTransactionName(e);
				break;
			case "expendbomtime":					// 展BOM时间
				propChangeExpandBOMTime(cd);
				break;
			case "material":						// 物料
				propChangeMaterial(cd);
				break;
			case "bomname":							// BOM名称
				propChangeBOMName(cd);
				break;
			case "bomid":							// BOM编码
				propChangeBOM(cd);
				break;
			case "unit":							// 单位
				propChangeUnit(cd);
				break;
			case "entryrecorg":
				// Batch number enablement depends on the receiving organisation, so it is
				// re-checked when one is set.
				if(cd.getNewValue() != null) {
					setBatchNoEnable(cd.getRowIndex());
				}
				break;
			case BATCH_NO:
				propChangeBatchNo(cd);
				break;
			case "exchangerate":
				// Re-checks batch number enablement on every entry row.
				DynamicObjectCollection entryCol = this.getModel().getEntryEntity(KEY_BILLENTRY);
				for (int i = 0; i < entryCol.size(); i++) {
					setBatchNoEnable(i);
				}
			case "linetype":							//行类型
				propChangeLineType(cd);
				break;
			case "configuredcode":						//配置组合编码
				propChangeConfiguredCode(cd);
				break;
            default:
                break;
		}
	}

	/**
	 * 配置组合编码：更改配置编码时更新BOM
	 *
	 * @param cd
	 */
	private void propChangeConfiguredCode(final ChangeData cd) {
		// Looks up the single best BOM for the row through the remote BOM query service, using
		// material, demand organisation, BOM types, explode time, auxiliary property and
		// configured code, then fills or clears the row's BOM fields.
		int rowIndex = cd.getRowIndex();
		if (rowIndex < 0) {
			return;
		}
		// 物料
		final DynamicObject mftmaterial = (DynamicObject) getModel().getValue("material", rowIndex);
		// 工厂
		final DynamicObject org = (DynamicObject) getModel().getValue("entryreqorg", rowIndex);

		// 事务类型
		final Object transactionTypePk = getModel().getValue("transactiontype");
		// The cached load is used because this runs on every configured code edit.
		final DynamicObject transactionTypeInfo = BusinessDataServiceHelper.loadSingleFromCache(transactionTypePk, "mpdm_transactout");

		// All three inputs are needed for the lookup; if any is missing the row's BOM fields are
		// left untouched.
		if (transactionTypeInfo == null || org == null || mftmaterial == null) {
			return;
		}

		// Stays empty unless the feed type equals the ZBOM code and the type lists BOM types, in
		// which case it limits the query to them.
		Set<Long> bomTypeIds = new HashSet<>(16);
		String feedType = transactionTypeInfo.getString("feedtype");
		if (FeedTypeEnum.ZBOM.getCode().equals(feedType)) {
			DynamicObjectCollection bomTypes = transactionTypeInfo.getDynamicObjectCollection("bomtypes");
			if (bomTypes != null && bomTypes.size() > 0) {
				for (DynamicObject bomType : bomTypes) {
					bomTypeIds.add(bomType.getLong("fbasedataid_id"));
				}
			}
		}


		// 获取展开时间，如果时间为空，则默认为当前系统时间
		Date expendBomTime = (Date) this.getModel().getValue("expendbomtime",rowIndex);
		// An empty explode time is replaced by the current time for the query only; the row field
		// stays empty.
		if (expendBomTime == null) {
			expendBomTime = new Date();
		}

		String selectProperties = "number,enable,id,ecn,type,version,yieldrate,auxproperty,replaceno,configuredcode";
		String orderByStr = "";

		// 新增BOM条件：配置组合编码、辅助属性
		final DynamicObject configcode = (DynamicObject) this.getModel().getValue("configuredcode",rowIndex);
		// 0 is sent when the row has no configured code.
		Long configcodeId = configcode == null ? 0L : Long.parseLong(configcode.getPkValue().toString());
		final DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxpty",rowIndex);

		// Positional arguments of the remote call; their order must match the service signature.
		// The third argument is passed as null.
		DynamicObject bom = (DynamicObject) DispatchServiceHelper.invokeBizService("mmc", "pdm",
				"MsBomQueryService", "queryBomCacheByMaterial", new Object[] { mftmaterial.getDynamicObject("masterid"),
						(Long) org.getPkValue(), null, bomTypeIds, expendBomTime, selectProperties, orderByStr,auxproprtty, configcodeId });
		// A found BOM replaces all BOM fields of the row; none found clears them, so a stale BOM
		// never remains.
		if (bom != null) {
			// 赋值
			this.setBomInfo(bom,rowIndex);
		} else {
			this.clearBOMinfo(rowIndex);
		}
	}

	/**
	 * 行类型改变：清空单据行录入数据
	 *
	 * @param cd
	 */
	private void propChangeLineType(final ChangeData cd) {
		int rowIndex = cd.getRowIndex();
		if (rowIndex < 0) {
			return;
		}
		// Material is cleared outside init mode, so propChangeMaterial runs for it and also clears
		// configured code, track number, BOM id and unit.
		getModel().setValue("material", null, rowIndex);
		// The BOM fields below are reset in init mode so their own change handlers do not run.
		getModel().beginInit();

		getModel().setValue("bomname", null, rowIndex);
		getModel().setValue("bomid", 0, rowIndex);
		getModel().setValue("auxpty", null, rowIndex);
		getModel().setValue("bomversionname", null, rowIndex);
		getModel().setValue("bomversion", 0, rowIndex);
		getModel().setValue("ecnversionname", null, rowIndex);
		getModel().setValue("ecnversion", 0, rowIndex);
		getModel().setValue("bomreplacenoname", null, rowIndex);
		getModel().setValue("bomreplaceno", 0, rowIndex);

		getModel().endInit();

	}

	/**
	 * 委外类型清空时同时清空事务类型
	 *
	 * @param e
	 */
	private void propChangeTransactionName(final PropertyChangedArgs e) {
		ChangeData cd = e.getChangeSet()[0];
		final Object newValue = cd.getNewValue();
		// An empty name, null or "", also drops the transaction type key so the two stay in step.
		if (newValue == null || "".equals(newValue)) {
			getModel().setValue("transactiontype", null);
		}
	}

	/**
	 * 批号改变：去除空格并清空lotid
	 *
	 * @param cd
	 */
	private void propChangeBatchNo(final ChangeData cd) {
		int rowIndex = cd.getRowIndex();
		// Reads the value back from the entity row to clean it.
		DynamicObject dynamicObject = getModel().getEntryRowEntity(KEY_BILLENTRY, rowIndex);
		String lotnumber = (String) dynamicObject.getString(BATCH_NO);
		// 去除空格
		if (lotnumber != null) {
			// Removes full-width spaces (U+3000) anywhere in the text, then trims ASCII whitespace
			// at the ends, writes the result back and clears the lot reference, since a typed
			// number no longer points at a chosen lot.
			lotnumber = lotnumber.replaceAll("\u3000", "").trim();
			getModel().setValue(BATCH_NO, lotnumber, rowIndex);
		}

		// 清空lotid
		getModel().setValue("lot", null, rowIndex);
	}

	/**
	 * 事务类型改变清空不相关的BOM类型及BOM
	 *
	 * @param e
	 */
	private void transactionTypeChanged(final PropertyChangedArgs e) {
		ChangeData cd = e.getChangeSet()[0];
		Object transId = cd.getNewValue();
		if (transId == null) {
			return;
		}
		// A cleared transaction type does nothing here; otherwise its business type is copied to
		// the header and the BOM types it allows are applied to the rows.
		DynamicObject transactionTypeDyObj = BusinessDataServiceHelper.loadSingleFromCache(transId, "mpdm_transactout");
		DynamicObject bizType = (DynamicObject) transactionTypeDyObj.get("transactiontype");
		Object bizTypeNumber = null;
		if (bizType != null) {
			bizTypeNumber = bizType.getPkValue();
		}
		// biztype becomes empty when the transaction type has no business type.
		getModel().setValue("biztype", bizTypeNumber);

		DynamicObjectCollection bomTypes = transactionTypeDyObj.getDynamicObjectCollection("bomtypes");
		// With no BOM types listed the existing row BOMs are kept; otherwise the allowed type ids
		// go to PurOrderHelper.cleanEntryBomWhenDiff and the grid is refreshed.
		if (bomTypes != null && !bomTypes.isEmpty()) {
			Set<Long> bomTypeIds = new HashSet<>(16);
			bomTypes.forEach(a -> bomTypeIds.add(a.getLong("fbasedataid_id")));
			PurOrderHelper.cleanEntryBomWhenDiff(getModel(), bomTypeIds);
			getView().updateView(KEY_BILLENTRY);
		}
	}

	/**
	 * 展BOM时间改变时所做的处理
	 *
	 * @param cd
	 */
	private void propChangeExpandBOMTime(final ChangeData cd) {
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();
		int rowIndex = cd.getRowIndex();
		// Checks a new explode time only when the row has a BOM (id not null and not 0).
		Object bomId = getModel().getValue("bomid", rowIndex);
		if ((bomId == null) || (newValue == null) || "0".equals(bomId.toString())) {
			return;
		}
		// The BOM's version is reloaded from bd_bomversion to get its effect and invalid dates; a
		// BOM without a version is not checked.
		DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom");
		DynamicObject bomversion = (DynamicObject) bom.get("version");
		if (bomversion == null) {
			return;
		}
		bomversion = BusinessDataServiceHelper.loadSingleFromCache(bomversion.getPkValue(), "bd_bomversion");
		java.util.Date effectdate = bomversion.getDate("effectdate");
		java.util.Date invaliddate = bomversion.getDate("invaliddate");
		java.util.Date ecneffectdate = bom.getDate("ecn.validdate") == null ? new java.util.Date()
				: bom.getDate("ecn.validdate");
		java.util.Date ecninvaliddate = bom.getDate("ecn.invaliddate") == null ? new java.util.Date()
				: bom.getDate("ecn.invaliddate");
		// The version window is half-open: with effect on day 1 and invalid on day 10, day 1 is
		// accepted and day 10 is rejected.
		Date expendbomtime = (Date) newValue;
		// 判断修改后的时间是否在版本有效期内
		if ((expendbomtime.compareTo(effectdate) < 0) || (expendbomtime.compareTo(invaliddate) >= 0)) {
			// Outside the version window the previous explode time is written back after the tip.
			this.getView().showTipNotification(ResManager.loadKDString("展BOM时间不在BOM有效期内，请重新修改。", "PurOrderEdit_3", "scmc-mm-om", new Object[0]));
			getModel().setValue("expendbomtime", oldValue, rowIndex);
		}
		// 判断修改后的时间是否在ecn版本有效期内
		if ((expendbomtime.compareTo(ecneffectdate) < 0) || (expendbomtime.compareTo(ecninvaliddate) >= 0)) {
			this.getView().showTipNotification(ResManager.loadKDString("展BOM时间不在ECN版本有效期内。", "PurOrderEdit_4", "scmc-mm-om", new Object[0]));
			getModel().setValue("expendbomtime", null, rowIndex);
		}
	}

	/**
	 * 物料改变时对BOM、单位、批号等字段的处理
	 *
	 * @param cd
	 */
	private void propChangeMaterial(final ChangeData cd) {
		// Resets row data tied to the old material, checks that the new one fits the order's feed
		// type, then picks a BOM and sets batch number enablement.
		int rowIndex = cd.getRowIndex();
		// 清空配置组合编码和跟踪号
		getModel().setValue("configuredcode",null, rowIndex);
		// Configured code and track number belong to the previous material, so they are cleared
		// even when the material is only replaced.
		getModel().setValue("tracknumber",null, rowIndex);

		Object newValue = cd.getNewValue();
		DynamicObject material = (DynamicObject) newValue;
		// A cleared material also clears BOM id and unit, and nothing else is looked up.
		if (material == null) {
			getModel().setValue("bomid", null, rowIndex);
			getModel().setValue("unit", null, rowIndex);
			return;
		}
		// Purchase info is loaded by the material's id; its master record is what the BOM lookup
		// uses.
		DynamicObject materialPurInfo = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_materialpurchaseinfo");
		// 事务类型
		Object pk = getModel().getValue("transactiontype");
		DynamicObject transactionType = BusinessDataServiceHelper.loadSingleFromCache(pk, "mpdm_transactout");
		String feedType = transactionType.getString("feedtype");
		// For feed type "E" the material must have approved, enabled manufacturing info in the
		// demand organisation; otherwise an error is shown and the previous material is restored.
		if ("E".equals(feedType)) {
			DynamicObject masterId = material.getDynamicObject("masterId");
			QFilter filter = new QFilter("masterId", QCP.equals, masterId.getPkValue());
			filter.and(new QFilter("status", QCP.equals, "C"));
			filter.and(new QFilter("enable", QCP.equals, "1"));

			DynamicObject entryReqOrg = (DynamicObject) getModel().getValue("entryreqorg", rowIndex);
			if (entryReqOrg != null) {
				filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.valueOf(entryReqOrg.getLong("id"))));
			}
			// The organisation filter is added only when the row has a demand organisation.
			DynamicObject materialMftInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", "id", new QFilter[] { filter });
			if (materialMftInfo == null) {
				String masterName = masterId.getString("name");
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("物料%s未匹配到物料生产信息。", "PurOrderEdit_5", "scmc-mm-om", new Object[0]), masterName));
				Object oldValue = cd.getOldValue();
				getModel().setValue("material", oldValue, rowIndex);
				return;
			}
		}
		// The BOM lookup runs on the master id of the purchase info, not on the entry's own
		// material id.
		Object masterIdPkValue = materialPurInfo.getDynamicObject("masterid").getPkValue();

		// 设置ECN版本
		setECNVersionByExpandDate(rowIndex, masterIdPkValue);
		// 批次与物料的关系
		setBatchNoEnable(rowIndex);
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Runs for each row being bound, so enablement is correct after loading, paging or
		// refresh.
		List<RowDataEntity> rows = e.getRows();
		for (RowDataEntity row : rows) {
			int rowIndex = row.getRowIndex();
			// 批次与物料的关系
			setBatchNoEnable(rowIndex);
		}
	}

	/**
	 * 批次与物料的关系
	 *
	 * @param rowIndex
	 */
	private void setBatchNoEnable(int rowIndex) {
		// Enables batchno only when the row has both a material and a receiving organisation and
		// that material has lot control on in that organisation; in every other case the field is
		// disabled and emptied.
		Object materialObj = this.getModel().getValue("material", rowIndex);
		Object entryRecOrg = this.getModel().getValue("entryrecorg", rowIndex);

		// Either value missing goes to the final else, which disables and clears the field.
		if (materialObj != null && entryRecOrg != null) {
			DynamicObject material = (DynamicObject) materialObj;
			DynamicObject recOrg = (DynamicObject) entryRecOrg;
	        // 判断物料是否启用批号
	        DynamicObject masterId = material.getDynamicObject("masterId");
	        QFilter masterQf = new QFilter("masterId", "=", masterId.getPkValue());
	        QFilter statusQf = new QFilter("status", "=", "C");
	        QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", recOrg.getLong("id"));
	        statusQf.and(orgQf);
	        QFilter[] filters = {masterQf, statusQf};
	        // Inventory info is matched by master record, status C and the receiving
	        // organisation's base data filter; only id and enablelot are read.
	        DynamicObject materialInvInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", "id,enablelot", filters);

	        // A found record sets enablement from enablelot, but the batch number value is kept
	        // even when enablelot is false.
	        if (materialInvInfo != null){
	            boolean flag = materialInvInfo.getBoolean("enablelot");
				this.getView().setEnable(Boolean.valueOf(flag), rowIndex, "batchno");
	        }else {
				// No inventory info for that organisation: the field is locked and any entered
				// number is removed.
				this.getView().setEnable(Boolean.FALSE, rowIndex, "batchno");
				this.getModel().setValue(BATCH_NO, null, rowIndex);
	        }
		} else {
			this.getView().setEnable(Boolean.FALSE, rowIndex, "batchno");
			this.getModel().setValue(BATCH_NO, null, rowIndex);
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		// Each check below is independent, so one operation key can match only its own branch.
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// 提交之后
		 if (KEY_SUBMIT.equals(operateKey)) {
			afterDoSubmit();
        }
		// 查看在库量
		if ("viewstock".equals(operateKey)) {
			viewStock();
		}
		// 新增或者复制，组织、委外事务类型可录
		if ("new".equals(e.getOperateKey()) || "copy".equals(e.getOperateKey())) {
			// New and copied bills let organisation and transaction type be edited again.
			this.getView().setEnable(Boolean.TRUE, ORG);
			this.getView().setEnable(Boolean.TRUE, "transouttypeid");
		}
		// 生产批号
		if (StringUtils.equals("genlotnum", operateKey) && isSaveBill()) {
			// isSaveBill shows its own tip, so an unsaved bill only gets that notice.
			afterDoGenLotNum();
		}
	}
	/**
	 * 生产批号处理
	 */
    private void afterDoGenLotNum() {
        // Asks the lot code service for a number per entry row, writes the numbers into batchno,
        // and creates lot master records only if no row failed.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		Map<String, String> paramMap = new HashMap<>(); // 调用接口的参数
		paramMap.put("entryfield", KEY_BILLENTRY); //单据体标识
		paramMap.put("material", "material"); //物料所在字段标识
		paramMap.put("lotmap", BATCH_NO); //生成的批号所在单据体字段标识
		// Times the remote call for the info log.
		long begin = System.currentTimeMillis();
		final @SuppressWarnings("unchecked")
		Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
				"LotCodeRuleService", "getLotCode", new Object[] { dataEntity, paramMap });
		long end = System.currentTimeMillis();
		logger.info("获取批号总时间：" + (end - begin) + "ms");
		// The field key comes back out of the parameter map so the writes target the same field
		// the service was told about.
		final String lotKey = paramMap.get("lotmap");
		final StringBuilder sb = new StringBuilder();
		getView().getModel().beginInit();
		final List<Integer> index = new ArrayList<Integer>(12);
		// Keys are 1-based row sequence numbers, so row index is seq - 1; for example {1: "L1", 2:
		// "ERRORno rule"} writes L1 to row 0 and reports "no rule".
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			final Integer seq = entry.getKey(); //单据体行号
			final String value = entry.getValue(); //批号或者错误信息
			// A value starting with ERROR is a message: the prefix is stripped, the rest is
			// collected, and the row is left unchanged.
			if (value.startsWith("ERROR")) {
				sb.append(value.substring("ERROR".length()));
				sb.append('\n');
				continue;
			}
			// Written in init mode so the batchno handler does not trim the value or clear the
			// lot.
			getView().getModel().setValue(lotKey, value, seq - 1); //赋值批号字段
			index.add(seq - 1);
		}
		// Init writes do not refresh the view, so each written cell is updated one by one.
		getView().getModel().endInit();
		index.forEach(p -> getView().updateView(lotKey, p));
		// Any failed row shows the collected messages and skips lot master creation for the whole
		// bill.
		if (sb.length() > 0) {
			getView().showMessage(ResManager.loadKDString("生成批号异常", "PurOrderEdit_13", "scmc-mm-om", new Object[0]),
					sb.toString(), MessageTypes.Commit);
		} else {
			handleLotMainFile();
		}
	}
    
    /**
	 * 生成批号主档并回写lotid
	 */
	@SuppressWarnings("rawtypes")
	private void handleLotMainFile() {
		// Sends the bill and its entries to the lot master service, then writes each returned lot
		// id into the row's lot field or collects its error.
		final DynamicObject bill = this.getView().getModel().getDataEntity(true);
		final DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
		final String lotidField = "billentry.lot";
		final String lotnumber = BATCH_NO;
		@SuppressWarnings("unchecked")
		final Map<Integer, String> result = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscommon", "LotMainFileService", "saveLotMainFileByBillOperate",
				new Object[] { "genlotnum", bill, entryEntity, lotidField });
		final StringBuilder sb = new StringBuilder();
		final Set<Map.Entry<Integer, String>> entrySet = result.entrySet();
		// "billentry.lot" splits into two parts; the last part, "lot", is the row field written.
		final String[] paramNodes = lotidField.split("\\.");
		final String lotIDKey;
		if (paramNodes.length > 1) {
			lotIDKey = paramNodes[paramNodes.length - 1];
		} else {
			lotIDKey = lotidField;
		}
		this.getView().getModel().beginInit();
		for (final Map.Entry<Integer, String> entry : entrySet) {
			final Integer seq = entry.getKey();
			final String msg = entry.getValue();
			// ERRORLOTNUMBERCLEAR also starts with ERROR, so it is tested first; that case also
			// blanks the row's batch number, while a plain ERROR leaves it.
			if (msg.startsWith("ERROR")) {
				if (msg.startsWith("ERRORLOTNUMBERCLEAR")) {
					sb.append(msg.substring("ERRORLOTNUMBERCLEAR".length())).append('\n');
					this.getView().getModel().setValue(lotnumber, "", seq - 1);
					continue;
				}
				sb.append(msg.substring("ERROR".length())).append('\n');
				continue;
			}
			// A message without a prefix is the lot id, written to row seq - 1.
			this.getView().getModel().setValue(lotIDKey, msg, seq - 1);
		}
		this.getView().getModel().endInit();
		// Refreshes the whole entry grid by its entity type name.
		this.getView().updateView(entryEntity.getDynamicObjectType().getName());
		if (sb.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("“批号主档”生成异常。", "PurOrderEdit_14", "scmc-mm-om", new Object[0]),
					sb.toString(), MessageTypes.Commit);
		}
	}
	
	/**
	 * 验证单据是否已经保存
	 *
	 * @return
	 */
	private boolean isSaveBill() {
		// A bill counts as saved only if it has a non-zero primary key and was loaded from the
		// database; otherwise the tip is shown and false returned.
		DynamicObject bill = this.getView().getModel().getDataEntity(true);

		boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
		Object pkValue = bill.getPkValue();
		// A new bill not yet saved may have a key but fails the database-origin check.
		if (pkValue == null || pkValue.equals(0L) || !isFromDataBase) {
			this.getView().showTipNotification(ResManager.loadKDString("当前单据未保存，无法生成批号。", "PurOrderEdit_15", "scmc-mm-om", new Object[0]));
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * 查看在库量
	 */
	private void viewStock() {
		// Gathers entry ids from the selected rows, or from all rows when none is selected, and
		// opens the component lists linked to them.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_BILLENTRY);
		List<Object> idList = new ArrayList<Object>();
		// No selection means every entry row is used.
		if (entryGrid.getSelectRows().length == 0) {
			DynamicObject manuBill = this.getModel().getDataEntity();
			DynamicObjectCollection entryCol = (DynamicObjectCollection) manuBill
					.getDynamicObjectCollection(KEY_BILLENTRY);
			for (int i = 0; i < entryCol.size(); i++) {
				DynamicObject entry = entryCol.get(i);
				idList.add(entry.getPkValue());
			}
		} else {
			// 处理选中行上信息
			for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
				// Selected grid indexes are mapped to entry rows to get their primary keys.
				DynamicObject entry = this.getModel().getEntryRowEntity(KEY_BILLENTRY, entryGrid.getSelectRows()[i]);
				idList.add(entry.getPkValue());
			}
		}
		// Component lists are linked through orderentryid.
		QFilter qfilter = new QFilter("orderentryid", QCP.in, idList);
		boolean isExists = QueryServiceHelper.exists("om_componentlist", new QFilter[] { qfilter });
		if (isExists) {
			// One entry id opens the first matching component list as a bill; several open a
			// filtered list instead.
			if (idList.size() == 1) {
				// Only orderentryid is loaded; the primary key is all that is needed to open the
				// form.
				DynamicObject[] ds = BusinessDataServiceHelper.load("om_componentlist", "orderentryid",
						new QFilter[] { qfilter });
				BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam("om_componentlist",
						ds[0].getPkValue());
				this.getView().showForm(showParameter);
			} else {
				// The same filter drives the list view, so it shows lists for all chosen rows.
				ArrayList<QFilter> qfilterList = new ArrayList<QFilter>();
				qfilterList.add(qfilter);
				ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("om_componentlist", qfilterList);
				this.getView().showForm(showParameter);
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("下游组件清单缺失。", "PurOrderEdit_6", "scmc-mm-om", new Object[0]));
		}

	}

	/**
	 * 提交之后的操作
	 */
	private void afterDoSubmit() {
		// After submit, stamps the header bill number on every entry row in init mode and marks
		// the model as unchanged.
		IDataModel model = this.getModel();
		Object billno = model.getValue("billno");
		DynamicObjectCollection col = (DynamicObjectCollection) model.getEntryEntity(KEY_BILLENTRY);
		// Init mode keeps these writes from running change handlers.
		getModel().beginInit();
		for (int j = 0; j < col.size(); j++) {
			DynamicObject entry = col.get(j);
			// 处理数据
			entry.set("headbillno", billno);
			// Clears the changed flag so stamping headbillno does not leave the form marked as
			// modified.
			getModel().setDataChanged(false);
		}
		getModel().endInit();
		// Refreshes the bill status shown after submit.
		this.getView().updateView("billstatus");
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		// A new bill gets a default transaction type once its data exists.
		super.afterCreateNewData(e);
		setDefaultTrans();
	}

	/**
	 * 设置默认委外类型
	 */
	private void setDefaultTrans() {

		// Without an organisation no default can be chosen.
		DynamicObject dept = (DynamicObject) this.getModel().getValue(ORG);
		if (dept == null) {
			return;
		}

		List<QFilter> qf = getTransactionTypeQFilters(dept.getLong("id"));

		// Same filters as the picker plus isfault = true; the first match from the cache becomes
		// the default.
		QFilter faultQf = new QFilter("isfault", "=", Boolean.TRUE);
		qf.add(faultQf);
		// When no type is marked this way, both fields stay empty.
		DynamicObject tranTypeInfo = BusinessDataServiceHelper.loadSingleFromCache("mpdm_transactout", qf.toArray(new QFilter[qf.size()]));
		if (tranTypeInfo != null) {
			this.getModel().setValue("transactiontype", tranTypeInfo.getPkValue());
			this.getModel().setValue("transouttypeid", tranTypeInfo.getString("name"));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// After any data bind the rule is re-applied to all rows, not only the bound ones.
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(KEY_BILLENTRY);
		for (int i = 0; i < entryCol.size(); i++) {
			this.setBatchNoEnable(i);
		}

	}

	@Override
	@SuppressWarnings("deprecation")
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// Save and submit both check required BOMs and the transaction type; copy checks that row
		// BOMs are still enabled. Each failed check shows a message and cancels.
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		// Collects 1-based row numbers so the message names rows as users see them.
		if (KEY_SUBMIT.equals(key) || KEY_SAVE.equals(key)) {
			List<Integer> rowList = new ArrayList<>();

			// 是否需要录入BOM
			boolean bomMustInput = checkBOMMustInput();

			// A row is reported when the BOM is mandatory, the row's line type is a storage type
			// and the BOM id is empty or 0 or the BOM name is empty.
			for (int i = 0; i < getModel().getEntryRowCount(KEY_BILLENTRY); i++) {
				Object bomId = getModel().getValue("bomid", i);
				Object bomName = getModel().getValue("bomname", i);
				DynamicObject linetype = (DynamicObject) getModel().getValue("linetype", i);

				if (bomMustInput && true == linetype.getBoolean("storage")
						&& (bomId == null ||
                        "0".equals(bomId.toString()) ||
                        Objects.isNull(bomName) ||
                        StringUtils.isEmpty(bomName.toString()))) {
					// For example rows 2 and 5 failing give the message text with "2、5".
					rowList.add(i + 1);
				}
			}
			if (rowList.size() > 0) {
				// Rows are joined with the ideographic comma used by the messages.
				final StringJoiner stringJoiner = new StringJoiner("、");
				rowList.forEach(t -> stringJoiner.add(String.valueOf(t)));
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写第%s行“BOM”。", "PurOrderEdit_7", "scmc-mm-om", new Object[0]), stringJoiner));
				e.setCancel(true);
			}
			// 校验委外事务类型是否填写
			final Object transId = getModel().getValue("transactiontype");
			// Runs even if the BOM check already cancelled, so both tips can appear; 0 counts as
			// empty.
			if (Objects.isNull(transId) || Long.parseLong(transId.toString()) == 0) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“委外事务类型”。", "PurOrderEdit_11", "scmc-mm-om", new Object[0])));
				e.setCancel(true);
			}
		}

		// For a copy, each row's BOM is checked; rows with no BOM that loads are skipped.
		if ("copy".equals(key)) {
			DynamicObjectCollection entry = getModel().getEntryEntity(KEY_BILLENTRY);
			for (DynamicObject entryrow : entry) {
				long bomid = entryrow.getLong("bomid");
				// Only number and enable are loaded for the check.
				DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomid, "pdm_mftbom", "number,enable");
				if (bom == null) {
					continue;
				}
				String enable = bom.getString("enable");
				// Enable "0" means disabled; each disabled BOM shows its own error and cancels the
				// copy.
				if ("0".equals(enable)) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("BOM%s已禁用，不允许复制。", "PurOrderEdit_8", "scmc-mm-om", new Object[0]), bom.getString("number")));
					e.setCancel(true);
				}
			}
		}
	}

	/**
	 * F7选择前过滤：单位、物料、配置组合编码
	 */
	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		Control con = (Control) evt.getSource();
		String source = con.getKey();

		// Limits units to the assist units of the first selected row's material; with no material
		// the picker is cancelled with a tip.
		if ("unit".equals(source)) {
			EntryGrid entryGrid = this.getView().getControl(KEY_BILLENTRY);
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
			// The first selected row decides the material.
			int rowIndex = entryGrid.getSelectRows()[0];
			DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
			if (mftmaterial==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请录入物料。", "PurOrderEdit_0", "scmc-mm-om", new Object[0]));
				evt.setCancel(true);
				return ;
			}
			// The row's material is reloaded as manufacturing info to reach its master bd_material
			// record and base unit.
			mftmaterial = BusinessDataServiceHelper.loadSingle(mftmaterial.getPkValue(), "bd_materialmftinfo");
			DynamicObject material = (DynamicObject) mftmaterial.get("masterid");
			material = BusinessDataServiceHelper.loadSingle((material.getPkValue()), "bd_material");
			//物料的基本单位
			DynamicObject baseunitDO = material.getDynamicObject("baseunit");
			//当前物料id
			Long mid = material.getLong("id");
			//当前基本单位id
			Long buid = baseunitDO == null ? 0 : baseunitDO.getLong("id");
			// buid is 0 when the material has no base unit.
			List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1",Boolean.FALSE);
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// The unit list is reduced to the returned unit ids.
			QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
			listShowParameter.getListFilterParameter().getQFilters().add(fixconFilter);
		}

		// 选物料前须先填写委外事务类型
		if ("material".equals(source)) {
			// A material can be picked only after a transaction type is set; null or 0 cancels the
			// picker.
			Object transactiontype = getModel().getValue("transactiontype");
			if (transactiontype == null || "0".equals(transactiontype.toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写“委外事务类型”。", "PurOrderEdit_9", "scmc-mm-om", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
		// 配置组合编码
		if("configuredcode".equals(source)) {
			configuredCodeBeforeF7Select(evt);
		}
	}

	/**
	 * 配置组合编码过滤
	 * @param e
	 */
	private void configuredCodeBeforeF7Select(final BeforeF7SelectEvent e) {
		// The material is read without a row index; with none the picker is cancelled.
		DynamicObject material = (DynamicObject) getModel().getValue("material");
		if (material==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入物料编码。", "PurOrderEdit_12", "scmc-mm-om", new Object[0]));
			e.setCancel(true);
			return;
		}
		// Codes are filtered by the material's master id.
		Long materialId = material.getDynamicObject("masterid").getLong("id");

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// The filter is added to the picker's existing filters, not replacing them.
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
	}

	@Override
	public void afterAddRow(final AfterAddRowEventArgs e) {
		// For new billentry rows, the demand organisation is emptied whenever the header
		// organisation fails WXPurOrderHelper.isProduceOrWT.
		super.afterAddRow(e);
		IDataModel bill = this.getModel();
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rows = e.getRowDataEntities();
		
		// Rows added to other entries are left as they are.
		if(KEY_BILLENTRY.equals(entryName)) {
			for (RowDataEntity row : rows) {
				int rowIndex = row.getRowIndex();
				Object org = bill.getValue(ORG);
				if(org instanceof DynamicObject) {
					DynamicObject orgObj = (DynamicObject)org;
					// The check runs per row but uses the header organisation only.
					if(!WXPurOrderHelper.isProduceOrWT(orgObj.getLong("id"))) {
						bill.setValue("entryreqorg", null, rowIndex);
					}
				}
			}
		}
	}

	/**
	 * 按展开日期设置物料ECN版本
	 *
	 * @param rowIndex
	 * @param masterIdPkValue
	 */
	private void setECNVersionByExpandDate(int rowIndex, Object masterIdPkValue) {
		// Finds all BOMs for the material that fit the row: versioned ones whose window covers the
		// explode time and ones with no version. The newest one is put on the row, or the BOM
		// fields are cleared when none match.
		QFilter masterIdQf = new QFilter("material.masterid", QCP.equals, masterIdPkValue);
		// 设置BOM
		List<QFilter> qfilter = getBOMfilter(rowIndex);
		qfilter.add(masterIdQf);
		// Only id and version effect date are read; setBOMEffectDate compares the dates and loads
		// the full record it picks.
		DynamicObjectCollection col = QueryServiceHelper.query("pdm_mftbom", "id,version.effectdate",
				qfilter.toArray(new QFilter[qfilter.size()]));

		List<QFilter> qfilterNullv = getBOMfilterNullVersion(rowIndex);
		qfilterNullv.add(masterIdQf);
		DynamicObjectCollection colNullv = QueryServiceHelper.query("pdm_mftbom", "id,version.effectdate",
				qfilterNullv.toArray(new QFilter[0]));

		// Merging both results lets versioned and unversioned BOMs compete in one comparison.
		col.addAll(colNullv);
		// No match clears the row so a BOM from the previous material does not remain.
		if (col.size() > 0) {
			setBOMEffectDate(col, rowIndex);
		} else {
			clearBOMinfo(rowIndex);
		}
	}

	/**
	 * 清除BOM相关信息
	 *
	 * @param rowIndex void
	 */
	private void clearBOMinfo(int rowIndex) {
		// Resets every BOM-related field of the row to empty or 0 in init mode and refreshes the
		// grid.
		getModel().beginInit();
		getModel().setValue("bomname", null, rowIndex);
		getModel().setValue("bomid", 0, rowIndex);
		getModel().setValue("auxpty", null, rowIndex);
		getModel().setValue("bomversionname", null, rowIndex);
		getModel().setValue("bomversion", 0, rowIndex);
		getModel().setValue("ecnversionname", null, rowIndex);
		getModel().setValue("ecnversion", 0, rowIndex);
		getModel().setValue("bomreplacenoname", null, rowIndex);
		getModel().setValue("bomreplaceno", 0, rowIndex);
		getModel().endInit();
		// The grid is refreshed because init writes are not shown on their own.
		this.getView().updateView(KEY_BILLENTRY);
	}

	/**
	 * 清除工艺相关信息
	 *
	 * @param rowIndex void
	 */
	private void clearRouteinfo(int rowIndex) {
		// Clears the row's route name and id in init mode, then refreshes the grid.
		getModel().beginInit();
		getModel().setValue("routename", null, rowIndex);
		getModel().setValue("routeid", 0, rowIndex);
		getModel().endInit();
		this.getView().updateView(KEY_BILLENTRY);
	}

	/**
	 * 取版本生效日期最晚的BOM设置到分录行
	 *
	 * @param col
	 *            void
	 */
	private void setBOMEffectDate(DynamicObjectCollection col, int rowIndex) {
		// Picks the BOM with the latest version effect date; a row without a date counts as the
		// current time.
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < col.size(); i++) {
			DynamicObject obj = col.get(i);
			// Undated entries take the current time, so against versions effective earlier they
			// usually win.
			Date date = new Date();
			if (obj.getDate("version.effectdate") != null) {
				date = obj.getDate("version.effectdate");
			}
			// The first row seeds the running best; later ones replace it only when strictly
			// later, so on a tie the earlier row wins.
			if (i == 0) {
				map.put("latestdate", date);
				map.put("bom", obj);
			} else if (date.compareTo((Date) (map.get("latestdate"))) > 0) {
				// For example dates on day 3, day 9 and day 9 pick the first day-9 row.
				map.put("latestdate", date);
				map.put("bom", obj);
			}
		}
		// Only id was queried, so the full BOM is reloaded before copying its fields.
		DynamicObject bom = BusinessDataServiceHelper.loadSingle(((DynamicObject) map.get("bom")).get("id"),
				"pdm_mftbom");
		setBomInfo(bom,rowIndex);
	}

	/**
	 * 设置BOM信息
	 *
	 * @param bom
	 *            void
	 */
	private void setBomInfo(DynamicObject bom, int rowIndex) {
		// Copies BOM number, id and auxiliary property, and the version, ECN and replace number as
		// name plus id pairs, to the row in init mode. A missing part sets name null and id 0.
		getModel().beginInit();
		getModel().setValue("bomname", bom.get("number"), rowIndex);
		getModel().setValue("bomid", bom.getPkValue(), rowIndex);
		getModel().setValue("auxpty", bom.get("auxproperty"), rowIndex);
		// Name fields and id fields are set in pairs so they never disagree.
		DynamicObject bomversion = bom.getDynamicObject("version");
		if (null != bomversion) {
			getModel().setValue("bomversionname", bomversion.get("name"), rowIndex);
			getModel().setValue("bomversion", bomversion.getPkValue(), rowIndex);
		} else {
			getModel().setValue("bomversionname", null, rowIndex);
			getModel().setValue("bomversion", 0, rowIndex);
		}
		// The ECN number is shown as its name.
		DynamicObject ecn = bom.getDynamicObject("ecn");
		if (null != ecn) {
			getModel().setValue("ecnversionname", ecn.get("number"), rowIndex);
			getModel().setValue("ecnversion", ecn.getPkValue(), rowIndex);
		} else {
			getModel().setValue("ecnversionname", null, rowIndex);
			getModel().setValue("ecnversion", 0, rowIndex);
		}
		// The replace number uses its name for display.
		DynamicObject replaceno = bom.getDynamicObject("replaceno");
		if (null != replaceno) {
			getModel().setValue("bomreplacenoname", replaceno.get("name"), rowIndex);
			getModel().setValue("bomreplaceno", replaceno.getPkValue(), rowIndex);
		} else {
			getModel().setValue("bomreplacenoname", null, rowIndex);
			getModel().setValue("bomreplaceno", 0, rowIndex);
		}
		getModel().endInit();
		// Whole grid refresh after the init block.
		this.getView().updateView(KEY_BILLENTRY);
	}

	/**
	 * 设置工艺信息
	 *
	 * @param route
	 *            void
	 */
	private void setRouteInfo(DynamicObject route, int rowIndex) {
		// Copies the route number and id to the row in init mode, then refreshes the grid.
		getModel().beginInit();
		getModel().setValue("routename", route.get("number"), rowIndex);
		getModel().setValue("routeid", route.getPkValue(), rowIndex);
		getModel().endInit();
		this.getView().updateView(KEY_BILLENTRY);

	}

	
	/**
	 * 设置基本单位为物料的基本单位，辅助单位为物料的辅助单位
	 * @param cd
	 */
	private void propChangeUnit(final ChangeData cd) {
		// When a unit is set, fills base and auxiliary unit from the material master, using 0 for
		// a missing one; when cleared, sets both to 0.
		Object newValue = cd.getNewValue();
		int rowIndex = cd.getRowIndex();
		if (newValue != null) {
			// 获取物料对象		
			DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
			// The material is assumed present here; its master is reloaded as bd_material for the
			// unit fields.
			DynamicObject bdmaterial = (DynamicObject) mftmaterial.get("masterid");
			bdmaterial = BusinessDataServiceHelper.loadSingle((bdmaterial.getPkValue()), "bd_material");
			// 物料的基本单位
			DynamicObject baseunitDO = bdmaterial.getDynamicObject("baseunit");
			// 物料的辅助单位
			DynamicObject auxunitDO = bdmaterial.getDynamicObject("auxptyunit");
			// 获取物料的基本单位id
			Long desmuid = baseunitDO == null ? 0 : baseunitDO.getLong("id");
			// 获取物料的辅助单位id
			Long auxmuid = auxunitDO == null ? 0 : auxunitDO.getLong("id");

			// 设置基本单位及辅助单位
			this.getModel().setItemValueByID("baseunit", desmuid, rowIndex);
			// Set by id so only the key is needed.
			this.getModel().setItemValueByID("auxunit", auxmuid, rowIndex);
		} else {
			// Clearing the unit also clears base and auxiliary unit.
			this.getModel().setItemValueByID("baseunit", 0, rowIndex);
			this.getModel().setItemValueByID("auxunit", 0, rowIndex);
		}

	}

	/**
	 * 设置BOM过滤条件
	 *
	 * @param rowIndex
	 * @return
	 */
	private List<QFilter> getBOMfilter(int rowIndex) {
		// Filters for versioned BOMs valid at the row's explode time: status C, enable 1, effect
		// date on or before and invalid date after that time, plus BOM types when the feed type is
		// ZBOM. Without a transaction type the list comes back empty.
		List<QFilter> qFilter = new ArrayList<>();
		// 事务类型
		Object transactionTypePk = getModel().getValue("transactiontype");
		DynamicObject transactionTypeInfo = BusinessDataServiceHelper.loadSingleFromCache(transactionTypePk, "mpdm_transactout");
		// An empty list means callers constrain only by their own extra filters.
		if (transactionTypeInfo == null) {
			return qFilter;
		}
		String feedType = transactionTypeInfo.getString("feedtype");
		// Type restriction applies only for the ZBOM feed type with a non-empty type list.
		if (FeedTypeEnum.ZBOM.getCode().equals(feedType)) {
			DynamicObjectCollection bomTypes = transactionTypeInfo.getDynamicObjectCollection("bomtypes");
			if (bomTypes != null && bomTypes.size() > 0) {
				Set<Long> bomTypeIds = new HashSet<>(16);
				for (DynamicObject bomType : bomTypes) {
					bomTypeIds.add(bomType.getLong("fbasedataid_id"));
				}
				qFilter.add(new QFilter("type", QCP.in, bomTypeIds));
			}
		}

		// Empty explode time means the current time is used for the window.
		Date expendBomTime = (Date) this.getModel().getValue("expendbomtime",rowIndex);
		if (expendBomTime == null) {
			expendBomTime = new Date();
		}
		QFilter statusQf = new QFilter("status", QCP.equals, "C");
		qFilter.add(statusQf);
		QFilter enableQf = new QFilter("enable", QCP.equals, "1");
		qFilter.add(enableQf);
		// Half-open window: a version ending exactly at the explode time is excluded.
		QFilter bomEDateQf = new QFilter("version.effectdate", QCP.less_than_or_equals, expendBomTime);
		qFilter.add(bomEDateQf);
		QFilter bomIDateQf = new QFilter("version.invaliddate", QCP.large_than, expendBomTime);
		qFilter.add(bomIDateQf);
		return qFilter;
	}

	/**
	 * 无版本BOM的过滤条件
	 *
	 * @param rowIndex
	 * @return
	 */
	private List<QFilter> getBOMfilterNullVersion(int rowIndex) {
		// Filters for BOMs with no version (version 0), status C and enable 1, with BOM types
		// added for feed type "A". Without a transaction type the list is empty.
		List<QFilter> qfilter = new ArrayList<>();
		// 事务类型
		Object pk = getModel().getValue("transactiontype");
		// Loaded directly here, not from the cache as in getBOMfilter.
		DynamicObject transactiontype = BusinessDataServiceHelper.loadSingle(pk, "mpdm_transactout");
		if (null == transactiontype) {
			return qfilter;
		}
		String feedtype = transactiontype.getString("feedtype"); // 投料类型
		// The conditions are joined into one filter so the type clause below attaches to it.
		QFilter qfilter4 = new QFilter("status", QCP.equals, "C").and(new QFilter("enable", QCP.equals, "1"))
				.and(new QFilter("version", QCP.equals, 0L));

		// 委外BOM，新增版本类型过滤
		if ("A".equals(feedtype)) {
			// Empty or missing type lists leave BOM type unrestricted.
			DynamicObjectCollection bomTypes = transactiontype.getDynamicObjectCollection("bomtypes");
			if (bomTypes != null && bomTypes.size() > 0) {
				Set<Long> bomTypeIds = new HashSet<>(16);
				for (DynamicObject bomType : bomTypes) {
					bomTypeIds.add(bomType.getLong("fbasedataid_id"));
				}
				qfilter4.and(new QFilter("type", QCP.in, bomTypeIds));
			}
		}
		qfilter.add(qfilter4);
		return qfilter;
	}

	/**
	 * 修改BOM名称时加载的默认的BOM,条件为：物料、BOM的状态为已生效、BOM的状态为启用、适用版本为空或者在BOM的有效期内，展BOM时间与版本信息上的生效失效日期一致
	 *
	 * @param cd
	 */
	private void propChangeBOMName(final ChangeData cd) {
		// A typed BOM number is resolved for the row's material as a versioned and a version-free
		// BOM. A blank number clears the row's BOM fields.
		int rowIndex = cd.getRowIndex();
		Object newValue = cd.getNewValue();
		if (StringUtils.isBlank(newValue)) {
			clearBOMinfo(rowIndex);
			return;
		}

		// 获取物料对象		
		DynamicObject materialPurInfo = (DynamicObject) this.getModel().getValue("material", rowIndex);
		// Without a material no lookup is done and the row is left as is.
		if (materialPurInfo==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入物料。", "PurOrderEdit_0", "scmc-mm-om", new Object[0]));
			return;
		}
		// The versioned lookup also requires the number and material master match.
		List<QFilter> filters = getBOMfilter(rowIndex); // 设置BOM过滤条件
		QFilter filter = new QFilter("number", QCP.equals, newValue);
		filters.add(filter);
		QFilter masterIdQf = new QFilter("material.masterid", QCP.equals,
				materialPurInfo.getDynamicObject(MASTERID).getPkValue());
		filters.add(masterIdQf);
		QFilter filtertemp[] = new QFilter[filters.size()];
		// Empty property list: only the match matters, and the full record is reloaded before use.
		DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache("pdm_mftbom", "",
				filters.toArray(filtertemp));

		List<QFilter> filtersNullv = getBOMfilterNullVersion(rowIndex);
		filtersNullv.add(filter);
		filtersNullv.add(masterIdQf);
		// Same number and material, but among BOMs without a version.
		DynamicObject bomNullv = BusinessDataServiceHelper.loadSingle("pdm_mftbom", "",
				filtersNullv.toArray(new QFilter[0]));

		// No match clears the row. When both match, the version-free BOM is used; the versioned
		// one is used only when it alone matched.
		if (bom == null && bomNullv == null) {
			clearBOMinfo(rowIndex);
		} else if (bomNullv == null) {
			// Reloaded in full so setBomInfo can read version, ECN and replace number.
			DynamicObject stockdym = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom");
			setBomInfo(stockdym, rowIndex);
		} else {
			// Version-free match wins whenever it exists.
			DynamicObject stockdym = BusinessDataServiceHelper.loadSingleFromCache(bomNullv.getPkValue(), "pdm_mftbom");
			setBomInfo(stockdym, rowIndex);
		}
	}

	/**
	 * BOM改变：设置BOM信息，必录时不允许清空
	 *
	 * @param cd
	 */
	private void propChangeBOM(final ChangeData cd) {
		// A new BOM id fills the row's BOM fields; clearing it is refused when the row has a
		// material and the BOM is mandatory.
		int rowIndex = cd.getRowIndex();
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();

		DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
		// Null or "0" both count as cleared.
		if ((newValue == null) || ("0".equals(newValue.toString()))) {
			// When refused, the old id is restored in init mode so this handler does not run
			// again.
			if (mftmaterial != null && checkBOMMustInput()) {
				this.getView().showTipNotification(ResManager.loadKDString("当前事务类型，BOM不可清空。", "PurOrderEdit_10", "scmc-mm-om", new Object[0]));
				// Restoring without init would run this handler again with the old value.
				getModel().beginInit();
				getModel().setValue("bomid", oldValue, rowIndex);
				getModel().endInit();
				this.getView().updateView(KEY_BILLENTRY);
			} else {
				clearBOMinfo(rowIndex);
			}
		} else {
			DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(newValue, "pdm_mftbom");
			setBomInfo(bom, rowIndex);
		}

	}

	/**
	 * 校验BOM是否是必录项
	 *
	 * @return
	 */
	private boolean checkBOMMustInput() {
		// The BOM is mandatory only when a transaction type is set, loads and has feed type ZBOM;
		// null, 0 or an unloadable type mean it is optional.
		boolean bomMust = false;
		// 事务类型
		Object transId = getModel().getValue("transactiontype");
		// "0" is treated as no transaction type.
		if (transId != null && !"0".equals(transId.toString())) {
			// 根据获取的ID获取事务类型的对象信息
			DynamicObject transactiontype = BusinessDataServiceHelper.loadSingleFromCache(transId, "mpdm_transactout");
			if (null ==  transactiontype) {
				return bomMust;
			}
			String stockmaterials = transactiontype.getString("feedtype"); // 投料类型
			// Feed type is compared with the ZBOM code; any other value leaves BOM optional.
			if (FeedTypeEnum.ZBOM.getCode().equals(stockmaterials)) {
				bomMust = true;
			}
		}
		return bomMust;
	}


	/**
	 * Recomputes each row's amounts through AmountHelper from quantity, price, tax and discount
	 * with the header's tax flag, exchange rate and precisions, then sums header totals. Rows
	 * whose change type is CANCEL get amounts but are left out of totals.
	 */
	private void calAllAmount(){
		IDataModel model = this.getModel();

		// istax is cast directly to boolean, so it must hold a value.
		boolean isTax = (boolean)model.getValue("istax");
		DynamicObject currency = (DynamicObject)model.getValue("currency");
		// Without a currency the precision falls back to 10 decimal places; the same applies to
		// the settlement currency.
		int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
		// 结算币
		DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
		// 结算币精度
		int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
		// One header exchange rate is applied to every row.
		BigDecimal exChangeRate = (BigDecimal)model.getValue("exchangerate");

		BigDecimal totalAmount = ZERO;
		BigDecimal totalTaxAmount = ZERO;
		BigDecimal totalAmountAndTax = ZERO;

		// With no rows nothing is computed and the header totals keep their old values.
		DynamicObjectCollection entrys =(DynamicObjectCollection)model.getDataEntity(true).getDynamicObjectCollection(KEY_BILLENTRY);
		if (entrys != null && !entrys.isEmpty()) {
			// Property handles are fetched once from the first row's type and reused, which
			// requires all rows to share that type.
			DataEntityPropertyCollection properties = entrys.get(0).getDynamicObjectType().getProperties();
			DynamicProperty qtyP = (DynamicProperty) properties.get("qty");
			DynamicProperty priceP = (DynamicProperty) properties.get("price");
			DynamicProperty priceAndTaxP = (DynamicProperty) properties.get("priceandtax");
			DynamicProperty taxRateP = (DynamicProperty) properties.get("taxrate");
			DynamicProperty discountTypeP = (DynamicProperty) properties.get("discounttype");
			DynamicProperty discountRateP = (DynamicProperty) properties.get("discountrate");
			DynamicProperty amountP = (DynamicProperty) properties.get("amount");
			DynamicProperty discountAmountP = (DynamicProperty) properties.get("discountamount");
			DynamicProperty taxAmountP = (DynamicProperty) properties.get("taxamount");
			DynamicProperty amountAndTaxP = (DynamicProperty) properties.get("amountandtax");
			DynamicProperty curAmountP = (DynamicProperty) properties.get("curamount");
			DynamicProperty curTaxAmountP = (DynamicProperty) properties.get("curtaxamount");
			DynamicProperty curAmountAndTaxP = (DynamicProperty) properties.get("curamountandtax");
			DynamicProperty entryChangeTypeP = (DynamicProperty) properties.get("entrychangetype");

			// Values are written with setValueFast between beginInit and endInit, so no change
			// handlers run per row.
			model.beginInit();
			for (DynamicObject entry : entrys) {

				BigDecimal qty = (BigDecimal) qtyP.getValueFast(entry);
				BigDecimal price = (BigDecimal) priceP.getValueFast(entry);
				BigDecimal priceAndTax = (BigDecimal) priceAndTaxP.getValueFast(entry);
				BigDecimal taxRate = (BigDecimal) taxRateP.getValueFast(entry);
				String discountType = (String) discountTypeP.getValueFast(entry);
				BigDecimal discountRate = (BigDecimal) discountRateP.getValueFast(entry);

				AmountInfo amountInfo = new AmountInfo();
				amountInfo.setTax(isTax);
				amountInfo.setQty(qty);
				amountInfo.setPrice(price);
				amountInfo.setPriceAndTax(priceAndTax);
				amountInfo.setTaxRate(taxRate);
				amountInfo.setDiscountType(discountType);
				amountInfo.setDiscountRate(discountRate);
				amountInfo.setExChangeRate(exChangeRate);
				amountInfo.setSettleAmtPrecision(settleAmtPrecision);
				amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
				// AmountHelper returns the filled-in amounts; the one price not entered is taken
				// from its result.
				amountInfo = AmountHelper.getAmount(amountInfo);
				// With tax included, the net price is derived; otherwise the price with tax is.
				if (isTax) {
					priceP.setValueFast(entry, amountInfo.getPrice());
				} else {
					priceAndTaxP.setValueFast(entry, amountInfo.getPriceAndTax());
				}

				amountP.setValueFast(entry, amountInfo.getAmount());
				discountAmountP.setValueFast(entry, amountInfo.getDiscountAmount());
				taxAmountP.setValueFast(entry, amountInfo.getTaxAmount());
				amountAndTaxP.setValueFast(entry, amountInfo.getAmountAndTax());
				curAmountP.setValueFast(entry, amountInfo.getCurAmount());
				curTaxAmountP.setValueFast(entry, amountInfo.getCurTaxAmount());
				curAmountAndTaxP.setValueFast(entry, amountInfo.getCurAmountAndTax());

				// For example rows with amounts 100 and 40 where the second is CANCEL give a total
				// amount of 100.
				if (!ChangeTypeEnum.CANCEL.getValue().equals(entryChangeTypeP.getValueFast(entry))) {
					totalAmount = totalAmount.add(amountInfo.getAmount());
					totalTaxAmount = totalTaxAmount.add(amountInfo.getTaxAmount());
					totalAmountAndTax = totalAmountAndTax.add(amountInfo.getAmountAndTax());
				}
			}
			// The grid is refreshed once after all rows are written.
			model.endInit();
			this.getView().updateView(KEY_BILLENTRY);

			// Totals are set through the model after init, so they show without a separate
			// refresh.
			model.setValue("totalamount", totalAmount);
			model.setValue("totaltaxamount", totalTaxAmount);
			model.setValue("totalallamount", totalAmountAndTax);
		}
	}

}
