/*
 * Bill plugin for editing a purchase price adjustment and its "priceentryentity" rows. After data
 * binds, it sets which price field is required from istax. It also caches the ids of tax rates
 * active at the bill's createtime under the page-cache key "taxrate_filter", which beforeF7Select
 * later reads to limit the tax rate picker. Changing a row's material clears that row's fields and
 * refills units and tax rate. The "batchadjust" toolbar item sends every row's prices to a modal
 * form, and closedCallBack applies the returned adjustment to the selected or all rows.
 */
package kd.scmc.pmp.formplugin.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import kd.scmc.pm.utils.CommonUtils;

import org.apache.commons.lang.StringUtils;

public class PurPriceAdjustPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Same key as the literal that queryTaxrate writes and beforeF7Select reads.
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final Boolean istax = (Boolean) getModel().getValue("istax");
        setPriceMustInput(istax);
        // Runs on every bind, so the cached tax rate ids follow the current createtime.
        queryTaxrate();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        // Only the first change set entry is read; its row index tells which entry row changed.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final int index = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "istax":
                setPriceMustInput((Boolean) newValue);
                break;
            case "adjtaxrateid":
                changeTaxRateID(newValue, index);
                break;
            case "material":
                // Order matters: clearing resets taxrate and adjtaxrateid, so the default tax rate
                // must be set afterwards or it would be wiped.
                applyMaterialNoChange((DynamicObject) newValue, index);
                setDefaultTaxRate((DynamicObject) newValue, index);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final IDataModel model = getModel();
        final String keyName = e.getEntryProp().getName();
        if (StringUtils.equals("priceentryentity", keyName)) {
            final RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (final RowDataEntity rowDataEntity : rowDataEntities) {
                final int rowIndex = rowDataEntity.getRowIndex();
                // Each new price row is flagged "B" and inherits the header's purpricelist as its
                // source price list, when the header has one.
                model.setValue("adjustflag", "B", rowIndex);
                final Object obj = model.getValue("purpricelist");
                if (!CommonUtils.isNull(obj)) {
                    model.setValue("srcpricelist", obj, rowIndex);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Controls are null-checked, so a layout without one of them just skips that listener.
        final BasedataEdit unit = this.getView().getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
        final BasedataEdit taxrateid = this.getView().getControl("adjtaxrateid");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }
        final BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        final Toolbar toolbar = this.getView().getControl("priceentrytoolbar");
        if (toolbar != null) {
            // Toolbar clicks reach itemClick below, which handles "batchadjust".
            toolbar.addItemClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        final IDataModel bill = getModel();
        // The unit filter uses the material of the entry's current row, not a row carried by the
        // event.
        final int rowIndex = getModel().getEntryCurrentRowIndex("priceentryentity");
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        final DynamicObject org = (DynamicObject) getModel().getValue("org");
        // The org check runs before the switch, so every F7 field registered here is blocked until
        // an org is chosen.
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurPriceAdjustPlugin_0", "scmc-pm-formplugin"));
            e.setCancel(true);
            return;
        }
        switch (key) {
            case "unit":
                final DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
                if (material == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "PurPriceAdjustPlugin_1", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    break;
                }
                final DynamicObject mastermaterial = material.getDynamicObject("masterid");
                final DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
                // A row without a base unit passes 0 as the source unit id.
                Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
                final Long masterMaterialId = (Long) mastermaterial.getPkValue();
                // The picker is limited to the unit ids this service returns for the master
                // material.
                final List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
                final QFilter qFilter = new QFilter("id", "in", unitIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "adjtaxrateid":
                // queryTaxrate stored the ids as a JSON string, so ids 101 and 205 come back as
                // "\"101_205\""; cutting the first and last characters leaves 101_205.
                String taxrate_filter = (String) this.getPageCache().get("taxrate_filter");
                if (taxrate_filter != null) {
                    // strip the quotes of the cached JSON string
                    taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                }
                if (kd.bos.util.StringUtils.isNotEmpty(taxrate_filter)) {
                    final String[] taxrateIds = taxrate_filter.split("_");
                    final List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
                    for (final String id : taxrateIds) {
                        // Empty pieces, e.g. from a doubled underscore, are skipped so
                        // Long.valueOf never sees "".
                        if (id != null && !"".equals(id)) {
                            taxrateIdList.add(Long.valueOf(id));
                        }
                    }
                    final QFilter filter = new QFilter("id", "in", taxrateIdList);
                    showParameter.getListFilterParameter().setFilter(filter);
                    break;
                } else {
                    // With no cached ids the condition 1=-1 matches no record, so the picker opens
                    // empty rather than unfiltered.
                    final QFilter filter = QFilter.of("1=-1", new Object[0]);
                    showParameter.getListFilterParameter().setFilter(filter);
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public void itemClick(final ItemClickEvent e) {
        super.itemClick(e);
        final String itemKey = e.getItemKey();
        final IDataModel model = getModel();
        if ("batchadjust".equals(itemKey)) {
            final DynamicObjectCollection priceEntry = model.getEntryEntity("priceentryentity");
            if (priceEntry == null || (priceEntry.size() == 0)) {
                getView().showTipNotification(ResManager.loadKDString("调整明细为空，请检查。",
                        "PurPriceAdjustPlugin_2", "scmc-pm-formplugin"));
                return;
            }
            // Keys are row indexes 0..n-1, each mapped to that row's four price values; the map
            // becomes the modal form's custom parameters.
            final Map map = new HashMap(priceEntry.size());
            for (int j = 0; j < priceEntry.size(); j++) {
                final DynamicObject entry = (DynamicObject) priceEntry.get(j);
                final Map<String, BigDecimal> filed = new HashMap(8);
                filed.put("adjprice", entry.getBigDecimal("adjprice"));
                filed.put("adjpriceandtax", entry.getBigDecimal("adjpriceandtax"));
                filed.put("adjpricefloor", entry.getBigDecimal("adjpricefloor"));
                filed.put("adjpriceceiling", entry.getBigDecimal("adjpriceceiling"));
                map.put(j, filed);
            }

            final FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pm_batchadjustment");//设置要打开的表单
            fsp.getOpenStyle().setShowType(ShowType.Modal);//以模态的方式显示
            // The action id "batchadjust" is what closedCallBack matches to apply the result.
            fsp.setCloseCallBack(new CloseCallBack(this, "batchadjust"));
            fsp.setCustomParams(map);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        if ("batchadjust".equals(actionId)) {
            final Map returnMap = (Map) e.getReturnData();
            // A null return leaves the rows unchanged.
            if (returnMap == null) {
                return;
            }
            final String scope = (String) returnMap.get("radiogroup");
            final PriceBatchAdjustInfo adjustInFo = (PriceBatchAdjustInfo) returnMap.get("batchadjustinfo");
            int count = getModel().getEntryRowCount("priceentryentity");
            final EntryGrid entryGrid = (EntryGrid) this.getControl("priceentryentity");
            // By default only the grid's selected rows are adjusted; scope "ALL" replaces them
            // with every index, e.g. 3 rows give {0, 1, 2}.
            int[] rows = entryGrid.getSelectRows();
            if ("ALL".equals(scope)) {
                rows = new int[count];
                for (int i = 0; i < count; i++) {
                    rows[i] = i;
                }
            }
            // The helper works on the model's data entity, so the grid is refreshed afterwards to
            // show the new prices.
            PriceAdjustHelper.caclAdjustResult(Collections.singletonList(adjustInFo), getModel().getDataEntity(true), rows);
            getView().updateView("priceentryentity");
        }
    }

    /**
     * Exactly one of the two price fields is required: with tax the tax-inclusive price, without
     * tax the plain price.
     */
    private void setPriceMustInput(final Boolean istax) {
        final AmountEdit priceAndTaxControl = this.getView().getControl("adjpriceandtax");
        final AmountEdit priceControl = this.getView().getControl("adjprice");
        if (istax) {
            priceAndTaxControl.setMustInput(true);
            priceControl.setMustInput(false);
        } else {
            priceAndTaxControl.setMustInput(false);
            priceControl.setMustInput(true);
        }
    }

    private void changeTaxRateID(final Object newValue, final int rowIndex) {
        final IDataModel model = getModel();
        if (newValue instanceof DynamicObject) {
            final DynamicObject taxRateID = (DynamicObject) newValue;
            model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        } else {
            // Clearing the tax rate selection sets the row's rate to 0 rather than leaving the old
            // value.
            model.setValue("taxrate", 0, rowIndex);
        }
    }

    private void queryTaxrate() {
        // The bill's createtime serves as the reference date for which tax rates count as active.
        final Date bizTime = (Date) getModel().getValue("createtime");
        final QFilter q1 = new QFilter("activedate", "<=", bizTime);
        final QFilter q2 = new QFilter("expdate", ">", bizTime);
        // Rates with no expiry date count as still active.
        final QFilter q3 = q2.or(QFilter.isNull("expdate"));
        q1.and(q3).and(new QFilter("enable", "=", "1"));
        final Map<Object, DynamicObject> bdTaxrate = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id", new QFilter[]{q1});
        // Ids are joined with "_", e.g. 101 and 205 become "101_205", then stored as a JSON
        // string.
        final List taxratelist = new ArrayList(bdTaxrate.size());
        for (final Map.Entry<Object, DynamicObject> next : bdTaxrate.entrySet()) {
            final Object pkValue = next.getValue().getPkValue();
            taxratelist.add(pkValue.toString());
        }
        // When no rate matches, nothing is written, so a value cached by an earlier bind stays in
        // place.
        if (taxratelist.size() > 0) {
            this.getPageCache().put("taxrate_filter", SerializationUtils.toJsonString(String.join("_", taxratelist)));
        }
    }

    private void setDefaultTaxRate(final DynamicObject material, final int rowIndex) {
        // A cleared material leaves the tax fields as applyMaterialNoChange reset them.
        Optional.ofNullable(material).ifPresent(m -> {
            Optional<DynamicObject> taxrate = Optional.ofNullable(m.getDynamicObject("masterid.taxrate"));
            if (taxrate.isPresent()) {
                // The material master's tax rate wins: taxrate gets its primary key and
                // adjtaxrateid its "masterid" value.
                String taxrateId = taxrate.get().getString("masterid");
                getModel().setValue("taxrate", taxrate.get().getPkValue(), rowIndex);
                getModel().setValue("adjtaxrateid", taxrateId, rowIndex);
                return;
            } else {
                // Without a material tax rate, the header supplier's tax rate is used, and only
                // for adjtaxrateid.
                Optional.ofNullable(getModel().getValue("supplierid"))
                        .flatMap(supplier -> Optional.ofNullable(((DynamicObject) supplier).getDynamicObject("taxrate")))
                        .ifPresent(supplierTaxRate -> getModel().setValue("adjtaxrateid", supplierTaxRate.getPkValue(), rowIndex));
            }
        });
    }


    private void applyMaterialNoChange(final DynamicObject material, final int row) {
        // Every dependent field of the row is reset first, so nothing from the previous material
        // carries over.
        getModel().setValue("taxrate", null, row);
        getModel().setValue("adjprice", null, row);
        getModel().setValue("baseunit", null, row);
        getModel().setValue("adjpricefloor", null, row);
        getModel().setValue("adjpriceceiling", null, row);
        getModel().setValue("adjtaxrateid", null, row);
        getModel().setValue("adjpriceandtax", null, row);
        getModel().setValue("unit", null, row);
        getModel().setValue("auxpty", null, row);
        getModel().setValue("remark", null, row);

        // With a material, the base unit comes from the master material and the unit from the
        // material's purchase unit, each only when present.
        if (material != null) {
            final DynamicObject masterMaterial = material.getDynamicObject("masterid");
            if (masterMaterial.getDynamicObject("baseunit") != null) {
                getModel().setValue("baseunit", masterMaterial.getDynamicObject("baseunit").getPkValue(), row);
            }
            if (material.getDynamicObject("purchaseunit") != null) {
                getModel().setValue("unit", material.getDynamicObject("purchaseunit").getPkValue(), row);
            }
        }
    }

}
