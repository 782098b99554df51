/*
 * Backs a dialog that builds or edits a BCM fetch formula string. When the form opens, it reads
 * the formula number and any existing formula from the custom parameters and fills the matching
 * fields from the parsed values. On confirm, it checks the date range and reads each field named
 * as a formula parameter, in the helper's order. It quotes each value, returns "=number(values)"
 * to the parent view and closes. Supplier and operator pickers are narrowed by the selected
 * organizations, and changing billtype clears biztype and supplier.
 */
package kd.scmc.pm.report.bcm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BaseDataHelper;
import kd.scmc.pm.report.helper.PmBcmFormulaParserHelper;

/**
 * @description 平台BCM取数公式的动态表单插件
 *
 */
public class BcmFormulaFormTplPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // Prefills the fields from the formula passed in by the caller; nothing happens when no
        // formula number is given.
        showFormula();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btn_confirm clicks reach click(), which validates the form and returns the formula.
        this.addClickListeners(new String[]{"btn_confirm"});
        MulBasedataEdit customer = (MulBasedataEdit) this.getControl("supplier");
        MulBasedataEdit operator = (MulBasedataEdit) this.getControl("operator");
        // Both multi-select pickers are routed to beforeF7Select, which narrows their lists by the
        // chosen organizations.
        customer.addBeforeF7SelectListener(this);
        operator.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // validQueryParam runs first, so a bad date range shows a tip and leaves the dialog open
        // without returning anything.
        if ("btn_confirm".equals(key) && validQueryParam()) {
            callBackFormula();
        }
    }

    private boolean validQueryParam() {
        IDataModel model = this.getModel();
        Date beginDate = (Date)model.getValue("begindate");
        Date endDate = (Date)model.getValue("enddate");
        // Rejects only when both dates are filled and begin is after end; equal dates or a missing
        // date pass.
        if (beginDate!=null && endDate!=null && beginDate.compareTo(endDate)>0) {
            this.getView().showTipNotification(ResManager.loadKDString("开始日期应大于结束日期。", "BcmFormulaFormTplPlugin_0", "scmc-pm-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Each entry of this multi-select value holds the referenced org under fbasedataid. When
        // orgs is null or empty, neither picker gets a filter and each shows its default list.
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        switch (key) {
            case "supplier":
                if (orgs != null) {
                    List<Long> orgIds = new ArrayList<>();
                    for (DynamicObject org : orgs) {
                        Object pkValue = org.getDynamicObject("fbasedataid").getPkValue();
                        orgIds.add((Long) pkValue);
                    }
                    if (orgIds.size() > 0) {
                        QFilter qFilter =
                                BaseDataHelper.getBaseDataFilterByOrgs("bd_supplier", orgIds, true);
                        List<QFilter> qfList = Collections.singletonList(qFilter);
                        showParameter.getListFilterParameter().setQFilters(qfList);
                    }
                }
                break;
            case "operator":
                if (orgs != null) {
                    List<Long> orgIds = new ArrayList<>();
                    for (DynamicObject org : orgs) {
                        Object pkValue = org.getDynamicObject("fbasedataid").getPkValue();
                        orgIds.add((Long) pkValue);
                    }
                    if (orgIds.size() > 0) {
                        List<Long> operatorGroupIds = new ArrayList<>();
                        QFilter qFilter =
                                BaseDataHelper.getBaseDataFilterByOrgs("bd_operatorgroup", orgIds, true);
                        // Only operator groups of type CGZ that belong to the selected orgs are
                        // considered.
                        qFilter = qFilter.and(new QFilter("operatorgrouptype", "=", "CGZ"));
                        // Groups are loaded only to collect their primary keys, which then filter
                        // the operator list by operatorgrpid.
                        Map<Object, DynamicObject> operatorGroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "operator", qFilter.toArray());
                        if (operatorGroups != null && !operatorGroups.isEmpty()) {
                            for (DynamicObject group : operatorGroups.values()) {
                                operatorGroupIds.add((Long) group.getPkValue());
                            }
                        }
                        // If no matching group is found, no filter is applied and the operator
                        // list stays unfiltered.
                        if (!operatorGroupIds.isEmpty()) {
                            List<QFilter> qfList = Collections.singletonList(new QFilter("operatorgrpid", "in", operatorGroupIds));
                            showParameter.getListFilterParameter().setQFilters(qfList);
                        }
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        final String name = property.getName();
        switch (name) {
            case "billtype" :
                // A new billtype invalidates the earlier biztype and supplier picks, so both are
                // cleared; other fields are not reset.
                this.getModel().setValue("biztype", null);
                this.getModel().setValue("supplier", null);
                break;
            default:

        }
    }


    /**
     * Formula parameter names are used directly as keys into the form's property collection.
     */
    protected IDataEntityProperty getPropByConfigField(DataEntityPropertyCollection properties, String field) {
        return (IDataEntityProperty) properties.get(field);
    }

    /**
     * Turns a field's current value into one quoted formula argument. A null value gives two quote
     * marks. Dates are formatted yyyy-MM-dd, single base data gives its number property, and
     * integers use toString. Multi base data joins numbers with commas, using operatornumber for
     * operators, so suppliers A01 and B02 give "A01,B02". Anything else is cast to String.
     */
    private String getFieldValueByType(IDataEntityProperty property) {
        String value = null;
        Object fieldValue = this.getModel().getValue(property.getName());
        if (fieldValue == null) {
            value = "";
        } else if (property instanceof DateTimeProp) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            value = sdf.format(fieldValue);
        } else if (property instanceof BasedataProp) {
            String numberProp = ((BasedataProp) property).getNumberProp();
            DynamicObject baseDyc = (DynamicObject) fieldValue;
            if (baseDyc != null) {
                value = baseDyc.getString(numberProp);
            }

        } else if (property instanceof MulBasedataProp) {
            // 对多字段是引用值的集合
            DynamicObjectCollection dycs = (DynamicObjectCollection) fieldValue;
            StringBuilder sb = new StringBuilder();
            for (DynamicObject item : dycs) {
                String baseDataEntity = item.getDynamicObject("fbasedataid").getDataEntityType().getName();
                // 操作员 根据operatornumber 取值
                if (baseDataEntity.equals("bd_operator")) {
                    sb.append(item.getDynamicObject("fbasedataid").getString("operatornumber"));
                } else {
                    sb.append(item.getDynamicObject("fbasedataid").getString("number"));
                }
                sb.append(',');
            }
            // Drops the comma appended after the last item; skipped when the collection was empty.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            value = sb.toString();
        } else if (property instanceof IntegerProp) {
            value = ((Integer) fieldValue).toString();
        } else {
            value = (String) fieldValue;
        }
        // Every argument is wrapped in double quotes, matching the quote-comma-quote separator
        // that showFormula splits on.
        value = "\"" +value +"\"";
        return value;
    }

    /**
     * Maps a comma-separated list of numbers back to primary keys of the given base data entity,
     * matching on number, or on operatornumber for operators.
     */
    private List<Object> getBaseDataIds(String paramValue, String baseEntityId) {
        // 操作员根据operatornumber 取ID
        if ("bd_operator".equals(baseEntityId)) {
            return getOperatorIds(paramValue, baseEntityId);
        }
        return QueryServiceHelper.queryPrimaryKeys(baseEntityId, new QFilter[]{new QFilter("number", "in", paramValue.split(","))}, null, -1);
    }

    private List<Object> getOperatorIds(String paramValue, String baseEntityId) {
        // The set removes repeated numbers before the query.
        Set<Object> numberList = new HashSet<>(16);
        String[] numbers = paramValue.split(",");
        for (String number : numbers) {
            numberList.add(number);
        }
        DynamicObjectCollection operators = QueryServiceHelper.query(baseEntityId,
                "id,operatornumber",
                new QFilter[]{new QFilter("operatornumber", "in", numberList)},
                null
                );
        Map<String, Object> operatorMap = new HashMap<>();
        ListIterator<DynamicObject> iterator = operators.listIterator();
        while(iterator.hasNext()) {
            DynamicObject operator = iterator.next();
            String operatorNumber = operator.getString(("operatornumber"));
            // Only the first id found for each operatornumber is kept, so the result has at most
            // one id per distinct number; HashMap order decides the order of the returned ids.
            if (!operatorMap.containsKey(operatorNumber)) {
                operatorMap.put(operatorNumber, operator.getLong("id"));
            }
        }
        return new ArrayList<>(operatorMap.values());
    }

    private void callBackFormula() {
        // accttype carries the formula number; its parameter list decides which fields are read
        // and in what order.
        String formulaNumber = (String) getView().getFormShowParameter().getCustomParam("accttype");
        List<String> paramNameList = PmBcmFormulaParserHelper.getFormulaParamNameList(formulaNumber);
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        List<String> valueList = new ArrayList<>(16);
        for (String field : paramNameList) {
            IDataEntityProperty property = getPropByConfigField(properties, field);
            String value = getFieldValueByType(property);
            valueList.add(value);
        }
        String format = "=%s(%s)";
        // For example, formula number F with parameters whose values are A01 and empty gives
        // =F("A01","").
        String result = String.format(format, formulaNumber, String.join(",", valueList));
        // The string is handed to the parent before the dialog is closed.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private void showFormula() {
        String formulaNumber = (String) getView().getFormShowParameter().getCustomParam("accttype");
        // Without a formula number there is nothing to parse, so the form keeps its defaults.
        if (formulaNumber == null) {
            return;
        }
        String formulaStr = (String) getView().getFormShowParameter().getCustomParam("formula");
        Map<String, String> fieldValueMap = PmBcmFormulaParserHelper.explainFormulaValue(formulaNumber, formulaStr);
        List<String> paramNameList = PmBcmFormulaParserHelper.getFormulaParamNameList(formulaNumber);
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        if (formulaStr != null) {
            // Splitting on quote-comma-quote only counts the arguments; the values themselves come
            // from explainFormulaValue, keyed by parameter name. Only as many parameters as both
            // the count and the name list allow are filled, so 3 parts and 5 names fill the first
            // 3.
            String[] paramValues = formulaStr.split("\",\"");
            final int minLength = Math.min(paramValues.length, paramNameList.size());
            for (int i = 0; i < minLength; i++) {
                final String fieldKey = paramNameList.get(i);
                IDataEntityProperty property = getPropByConfigField(properties, fieldKey);
                if (property != null) {
                    final String formFieldKey = property.getName();
                    String paramValue = fieldValueMap.get(fieldKey);
                    // Empty or missing values leave the field untouched.
                    if (StringUtils.isNotEmpty(paramValue)) {
                        if (property instanceof BasedataProp) {
                            // 基础资料字段赋值
                            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                            List<Object> ids = getBaseDataIds(paramValue, baseEntityId);
                            // A single base data field takes the first id found; if no number
                            // matches, the field is left as is.
                            if (ids.size() > 0) {
                                getModel().setValue(formFieldKey, ids.get(0));
                            }
                        } else if (property instanceof MulBasedataProp) {
                            String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
                            List<Object> ids = getBaseDataIds(paramValue, baseEntityId);
                            if (ids.size() > 0) {
                                // All found ids are set at once on a multi base data field.
                                getModel().setValue(formFieldKey, ids.toArray());
                            }
                        } else {
                            // Any other field type takes the parsed text as is.
                            getModel().setValue(formFieldKey, paramValue);
                        }
                    }
                }
            }
        }
    }
}
