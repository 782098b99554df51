/*
 * Handles entry line type and change type edits on the purchase apply bill form. It listens on the
 * entry toolbar and grid, and in propertyChanged it ignores changes made while a stopChange
 * page-cache flag is set, changes during some bill creation types, and changes that do not alter
 * the value. A changed entry change type recalculates the header total. A line type cannot be
 * cleared: the old value is put back. On a newly added row, changing the line type asks for
 * confirmation; confirmCallBack then either clears the row's material or restores the old line
 * type kept in the page cache.
 */
package kd.scmc.pm.formplugin.apply;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
 * 采购申请单分录行类型及变更类型处理插件
 */

public class XPurApplyBillPlugin extends AbstractBillPlugIn
    implements RowClickEventListener, ClickListener, EntryGridBindDataListener {

  private static final String MODIFYROW = "modifyrow";
  /**
   * Callback id that links the line type confirmation to the matching branch in confirmCallBack.
   */
  private static final String CONFIRM_LINETYPE = "confirm_linetype";
  /**
   * Page-cache key holding the previous line type primary key as a string, or null, until the user
   * answers the confirmation.
   */
  private static final String CACHE_LINETYPE = "cache_linetype";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // The toolbar and the grid are looked up by key and may be absent on a given layout, hence the
    // null checks.
    Toolbar payEntrytoolbar = getView().getControl("tbmainentry");
    if (payEntrytoolbar != null) {
      payEntrytoolbar.addItemClickListener(this);
    }
    EntryGrid entryGrid = getView().getControl("billentry");
    if (entryGrid != null) {
      entryGrid.addRowClickListener(this);
      entryGrid.addDataBindListener(this);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // 停止触发
    final String stopChange = getPageCache().get("stopChange");
    // changeLineType sets this flag while it writes the old value back, so the nested change event
    // returns here instead of running again.
    if ("true".equals(stopChange)) {
      return;
    }
    String billcretype = getPageCache().get("billcretype");
    // Both helper checks work on the cached bill creation type; if either one is true, no field
    // reactions run at all.
    if (BillImportHelper.isSkip(billcretype)) {
      return;
    }
    if (BillImportHelper.isImport(billcretype)) {
      return;
    }
    String fieldKey = e.getProperty().getName();
    ChangeData[] changeSet = e.getChangeSet();
    for (int i = 0; i < changeSet.length; i++) {
      ChangeData changeData = changeSet[i];
      Object newValue = changeData.getNewValue();
      Object oldValue = changeData.getOldValue();
      int rowIndex = changeData.getRowIndex();
      // 过滤空值
      if (newValue == null && oldValue == null) {
        continue;
      }
      // 相等跳过
      if ((newValue != null) && (newValue.equals(oldValue))) {
        continue;
      }
      // 动态值对象pk相等跳过
      if ((oldValue instanceof DynamicObject) && (newValue instanceof DynamicObject)) {
        if (((DynamicObject)oldValue).getPkValue()
            .equals(((DynamicObject)newValue).getPkValue())) {
          continue;
        }
      }
      // 比较高精度数值
      if ((oldValue instanceof BigDecimal) && (newValue instanceof BigDecimal)) {
        if (((BigDecimal)oldValue).compareTo((BigDecimal)newValue) == 0) {
          continue;
        }
      }
      switch (fieldKey) {
        case "entrychangetype":
          changeEntryChangeType(newValue, rowIndex);
          break;
        case "linetype":
          changeLineType(oldValue, newValue, rowIndex); // 不允许手工清空，但可切换值
          break;
        default:
          break;
      }
    }
  }

  /**
   * 行类型值不允许清空
   * 
   * @param oldValue oldValue
   * @param newValue newValue
   * @param rowIndex rowIndex
   */
  private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
    // Clearing a line type is undone by writing the old primary key back between the stopChange
    // flags. No confirmation is shown for this case.
    if ((oldValue != null) && (newValue == null)) {
      getPageCache().put("stopChange", "true");
      getModel().setValue("linetype", ((DynamicObject)oldValue).getPkValue(), rowIndex);
      getPageCache().put("stopChange", "false");
      return;
    }
    // 新增行切换行类型时，提示是否清空物料
    if (ChangeTypeEnum.ADDNEW.getValue().equals(getModel().getValue("entrychangetype", rowIndex))) {
      ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
      getView().showConfirm(
          ResManager.loadKDString("\u5207\u6362\u201c\u884c\u7c7b\u578b\u201d\u5c06\u6e05\u9664\u5f53\u524d\u5206\u5f55\u7269\u6599\u4fe1\u606f\uff0c\u662f\u5426\u5207\u6362\uff1f", "XPurApplyBillPlugin_0", "scmc-pm-formplugin", new Object[0]),
          "", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null,
          String.valueOf(rowIndex));
      getView().getPageCache().put(CACHE_LINETYPE,
          (oldValue == null) ? null : ((DynamicObject)oldValue).getPkValue().toString());
      return;
    }
  }

  /**
   * newValue and rowIndex are not used here. The header totalallamount is recomputed from the
   * entries' amountandtax through AmountHelper, and each returned key is written to the model.
   */
  private void changeEntryChangeType(Object newValue, int rowIndex) {
    IDataModel model = getModel();
    Map<String, String> fieldMapping = new HashMap<>(2);
    fieldMapping.put("totalallamount", "amountandtax");
    Map<String, BigDecimal> result =
        AmountHelper.calcTotalAmount(model.getDataEntity(true), fieldMapping);
    for (Map.Entry<String, BigDecimal> entry : result.entrySet()) {
      model.setValue(entry.getKey(), entry.getValue());
    }
  }


  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String key = messageBoxClosedEvent.getCallBackId();
    switch (key) {
      case CONFIRM_LINETYPE:
        String customVaule = messageBoxClosedEvent.getCustomVaule();
        if (StringUtils.isBlank(customVaule)) {
          return;
        }
        // The row index comes back as text in the custom value; a blank value ends the callback
        // without any change.
        int rowIndex = Integer.parseInt(customVaule);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
          // Yes keeps the new line type and clears the row's material.
          getModel().setValue("material", null, rowIndex);
        } else {
          // 恢复原行类型
          String lineTypeId = getView().getPageCache().get(CACHE_LINETYPE);
          // The old line type is written back inside beginInit/endInit, and updateView then
          // refreshes that grid cell. A null cached id sets the line type to null.
          getModel().beginInit();
          getModel().setValue("linetype",
              (lineTypeId == null) ? null : Long.parseLong(lineTypeId), rowIndex);
          getModel().endInit();
          getView().updateView("linetype", rowIndex);
          // The cached id is removed only on the restore path; after Yes it stays until the next
          // confirmation overwrites it.
          getView().getPageCache().remove(CACHE_LINETYPE);
        }
        break;
      default:
        break;
    }

  }

}
