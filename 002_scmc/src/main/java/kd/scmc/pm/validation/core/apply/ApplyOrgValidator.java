/*
 * Checks, on save of a material requirement application, that the departments, purchasers and
 * organisations on the header and on each "billentry" row fall inside the ranges allowed for the
 * header organisation. preparePropertys lists the fields the checks read. validate then walks
 * every bill and every row, adding one error message per failed check rather than stopping at the
 * first. Four checks run only when their key in the validation's "customparameter" reads "true";
 * the purchaser, demand-organisation and receiving-organisation checks always run. Range lists
 * from OrgHelper are kept in one map shared by all bills of a single validate call, so each
 * organisation's range is fetched once.
 */
package kd.scmc.pm.validation.core.apply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

/**
 * 物料需求申请单保存校验
 *
 */
public class ApplyOrgValidator extends AbstractValidator {

    /**
     * Keys looked up in the "customparameter" string. A check runs only when its key's value
     * equals "true", ignoring case, so a missing key or any other value turns that check off.
     */
    public static String PARA_ISCHECKAPPLYDEPT = "ischeckapplydept";
    public static String PARA_ISCHECKPURDEPT = "ischeckpurdept";
    public static String PARA_ISCHECKREQDEPT = "ischeckreqdept";

    /**
     * Switches the receiving-department check on the rows.
     */
    public static String PARA_ISCHECKRECDEPT = "ischeckrecdept";

    /**
     * 准备校验属性
     */
    @Override
    public Set<String> preparePropertys() {
        // Starts from the parent's field set and falls back to a new set when CommonUtils.isNull
        // reports it missing, so the fields below are added in either case.
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }
        // Header fields: the organisation drives every range lookup, and the department and
        // transaction user feed the header department check.
        preparePropertys.add("org");// 申请组织
        preparePropertys.add("dept");// 申请部门
        preparePropertys.add("bizuser");// 交易用户

        // Row fields read by the per-row checks in validate.
        preparePropertys.add("entrypurdept");// 采购部门
        preparePropertys.add("entryoperatorgroup");// 采购组
        preparePropertys.add("entryoperator");// 采购员
        preparePropertys.add("entryreqorg");// 需求组织
        preparePropertys.add("entryreqdept");// 需求部门
        preparePropertys.add("entryrecorg");// 收货组织
        preparePropertys.add("entryrecdept");// 收货部门
        return preparePropertys;
    }

    /**
     * 校验入口
     */
    @Override
    public void validate() {

        // 用于对自定义参数的解析
        String customparameter = (String) this.getValidation().get("customparameter");

        // 组织关系缓存
        Map<String, List<Long>> cacheMap = new HashMap<>(8);

        // 对所有单据进行循环判断
        for (ExtendedDataEntity data : dataEntities) {
            // 获取单据数据包
            DynamicObject bill = data.getDataEntity();

            // Without an organisation there is no range to test against, so the whole bill, header
            // and rows alike, is skipped with no message.
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) {
                continue;
            }

            // Header department check, enabled by "ischeckapplydept". A blank department skips it,
            // and the transaction user is passed as null when absent.
            if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, ApplyOrgValidator.PARA_ISCHECKAPPLYDEPT))) {
                // 申请部门是否在申请组织可用的行政组织范围内
                DynamicObject dept = bill.getDynamicObject("dept");
                DynamicObject bizUser = bill.getDynamicObject("bizuser");
                if (dept != null) {
                    // OrgHelper.checkDepartment decides from the organisation id, the optional
                    // user id and the department id. A false result adds an error naming the
                    // department by its number.
                    boolean checkDept = OrgHelper.checkDepartment((Long) org.getPkValue(),
                            (bizUser == null ? null : (Long) bizUser.getPkValue()), (Long) dept.getPkValue());
                    if (!checkDept) {
                        this.addMessage(data,
                                String.format(ResManager
                                                .loadKDString("申请部门“%1$s”不是申请组织可用的行政组织。", "PurApplyOrgValidator_0",
                                                        "scmc-pm-opplugin")
                                        , dept.getString("number")),
                                ErrorLevel.Error);
                    }
                }
            }

            // 物料明细 billentry
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // Each row is checked on its own, and messages use i + 1 as the row number, so the
            // third row (i = 2) is reported as row 3.
            for (int i = 0; i < entrys.size(); i++) {

                DynamicObject entry = (DynamicObject) entrys.get(i);

                // 采购部门是否在申请组织可用的采购组织范围内
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, ApplyOrgValidator.PARA_ISCHECKPURDEPT))) {
                    DynamicObject purDept = entry.getDynamicObject("entrypurdept");
                    if (purDept != null) {
                        // Cache keys join the owning organisation's id with the field name;
                        // organisation 100 gives "100entrypurdept". Each check and each
                        // organisation therefore keeps a separate entry in the shared map.
                        String cacheKey = org.getPkValue() + "entrypurdept";

                        List<Long> purDeptIds = new ArrayList<>(8);
                        // On a hit the cached ids are copied into the fresh list. On a miss the
                        // lookup result replaces that list and is stored, so later rows and later
                        // bills with the same organisation reuse it.
                        if (isCache(cacheMap, cacheKey)) {
                            purDeptIds.addAll(cacheMap.get(cacheKey));
                        } else {
                            // 在申请组织可用的采购组织范围内的对应采购部门
                            purDeptIds = OrgHelper.getOrgRelationIncludeSelf((Long) org.getPkValue(), "15", "01",
                                    "toorg");
                            cacheMap.put(cacheKey, purDeptIds);
                        }

                        // 校验不通过返回提示
                        if (purDeptIds != null && purDeptIds.size() > 0 && !purDeptIds.contains(purDept.getPkValue())) {
                            // Reached only when the range list is non-empty and lacks the
                            // department. A null or empty range means no restriction, so no error
                            // is added. The message names the department by name.
                            this.addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行，采购部门“%2$s”不是采购组织组织可用的采购部门。",
                                    "PurApplyOrgValidator_1",
                                    "scmc-pm-opplugin"), (i + 1), purDept.getString("name")), ErrorLevel.Error);
                        }
                    }
                }

                // 采购员是否在申请组织可用的采购组织范围内
                DynamicObject operatorGroup = entry.getDynamicObject("entryoperatorgroup");
                DynamicObject operator = entry.getDynamicObject("entryoperator");
                // With no purchaser on the row, the purchase-group field is not checked at all.
                if (operator != null) {
                    // The purchaser record carries the id of the group it belongs to, which is
                    // compared with the row's purchase group.
                    Long operatorgrpId = operator.getLong("operatorgrpid");// 当前采购员所在采购组的pkid
                    // 采购组是否有效
                    if (operatorGroup != null && !operatorGroup.getPkValue().equals(operatorgrpId)) {
                        // A row group that differs from the purchaser's group is an error. This
                        // includes a purchaser whose group id is null, since equals against null
                        // is false. The message uses the purchaser's "operatornumber" and the
                        // group's number.
                        this.addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行，采购员“%2$s”不是采购组“%3$s”下的采购员。",
                                "PurApplyOrgValidator_2",
                                "scmc-pm-opplugin"), (i + 1), operator.getString("operatornumber"), operatorGroup.getString("number")),
                                ErrorLevel.Error);
                    }
                    // 采购员是否有效
                    else if (operatorgrpId != null) {
                        // Reached when the purchaser has a group id and the row's group is blank
                        // or matches it. The purchaser's user is then tested with
                        // OperatorGroupHelper against the header organisation, the purchase-group
                        // type and that group id. A purchaser without a user is accepted.
                        DynamicObject operatorUser = operator.getDynamicObject("operatorid");

                        if (operatorUser != null) {

                            boolean checkOperatorGroup = OperatorGroupHelper.checkOperatorGroupByOrgAndUser((Long) org.getPkValue(),
                                    OperatorGrpTypeEnum.PURCHASEGRP.getValue(), (Long) operatorUser.getPkValue(), operatorgrpId);
                            if (!checkOperatorGroup) {
                                this.addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行，采购员“%2$s”不是采购组织范围内有效的采购员。",
                                        "PurApplyOrgValidator_3",
                                        "scmc-pm-opplugin"), (i + 1), operator.getString("operatornumber")), ErrorLevel.Error);
                            }
                        }
                    }
                }

                // 需求组织是否在申请组织可用的需求组织范围内
                DynamicObject reqOrg = entry.getDynamicObject("entryreqorg");
                // The demand-organisation check has no switch and runs whenever the row has a
                // demand organisation.
                if (reqOrg != null) {

                    String cacheKey = org.getPkValue() + "entryreqorg";

                    // Uses the same cache pattern as above, but this lookup runs in the "fromorg"
                    // direction, while the others here use "toorg".
                    List<Long> reqOrgIds = new ArrayList<>(8);
                    if (isCache(cacheMap, cacheKey)) {
                        reqOrgIds.addAll(cacheMap.get(cacheKey));
                    } else {
                        // 在申请组织可用的需求组织范围内的对应需求组织
                        reqOrgIds = OrgHelper.getOrgRelationIncludeSelf((Long) org.getPkValue(), "", "02",
                                "fromorg");
                        cacheMap.put(cacheKey, reqOrgIds);
                    }

                    // 校验不通过返回提示
                    if (reqOrgIds != null && reqOrgIds.size() > 0 && !reqOrgIds.contains(reqOrg.getPkValue())) {
                        // As with the purchase department, a null or empty range adds no error.
                        // The message names the demand organisation by name.
                        this.addMessage(data,
                                String.format(ResManager.loadKDString("物料明细第%1$s行，需求组织“%2$s”不是采购组织可用的需求组织。",
                                        "PurApplyOrgValidator_4",
                                        "scmc-pm-opplugin"), (i + 1), reqOrg.getString("name")),
                                ErrorLevel.Error);
                    }
                }

                // 需求部门是否在申请组织可用的需求组织可用的需求部门范围内
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, ApplyOrgValidator.PARA_ISCHECKREQDEPT))) {
                    DynamicObject reqDept = entry.getDynamicObject("entryreqdept");
                    // Needs both the department and the demand organisation. The range belongs to
                    // the row's demand organisation, not to the header organisation.
                    if (reqDept != null && reqOrg != null) {

                        // Keyed by the demand organisation's id, so rows with different demand
                        // organisations keep separate cached ranges.
                        String cacheKey = reqOrg.getPkValue() + "entryreqdept";

                        List<Long> reqDeptIds = new ArrayList<>(8);
                        if (isCache(cacheMap, cacheKey)) {
                            reqDeptIds.addAll(cacheMap.get(cacheKey));
                        } else {
                            // 需求组织可用的需求部门范围内的对应需求部门
                            reqDeptIds = OrgHelper.getOrgRelationIncludeSelf((Long) reqOrg.getPkValue(), "15",
                                    "01", "toorg");
                            cacheMap.put(cacheKey, reqDeptIds);
                        }

                        // 校验不通过返回提示
                        if (reqDeptIds != null && reqDeptIds.size() > 0 && !reqDeptIds.contains(reqDept.getPkValue())) {
                            this.addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行，需求部门“%2$s”不是“需求组织可用的需求部门。",
                                    "PurApplyOrgValidator_5",
                                    "scmc-pm-opplugin"), (i + 1), reqDept.getString("name")), ErrorLevel.Error);
                        }
                    }
                }


                // 收货组织是否在申请组织可用的收货组织范围内
                DynamicObject recOrg = entry.getDynamicObject("entryrecorg");
                // The receiving-organisation check has no switch, and its range is keyed by the
                // header organisation.
                if (recOrg != null) {

                    String cacheKey = org.getPkValue() + "entryrecorg";

                    List<Long> recOrgIds = new ArrayList<>(8);
                    if (isCache(cacheMap, cacheKey)) {
                        recOrgIds.addAll(cacheMap.get(cacheKey));
                    } else {
                        // 在申请组织可用的收货组织范围内的对应收货组织
                        recOrgIds = OrgHelper.getOrgRelationIncludeSelf((Long) org.getPkValue(), "02", "05",
                                "toorg");
                        cacheMap.put(cacheKey, recOrgIds);
                    }

                    // 校验不通过返回提示
                    if (recOrgIds != null && recOrgIds.size() > 0 && !recOrgIds.contains(recOrg.getPkValue())) {
                        this.addMessage(data,
                                String.format(ResManager.loadKDString("物料明细第%1$s行，收货组织“%2$s”不是采购组织可用的收货组织。",
                                        "PurApplyOrgValidator_6",
                                        "scmc-pm-opplugin"), (i + 1), recOrg.getString("name")),
                                ErrorLevel.Error);
                    }
                }

                // 收货部门是否在申请组织可用的收货组织可用的收货部门范围内
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, ApplyOrgValidator.PARA_ISCHECKRECDEPT))) {
                    DynamicObject recDept = entry.getDynamicObject("entryrecdept");
                    // Like the demand department, the receiving department is checked against its
                    // own row's receiving organisation. It is skipped when either field is blank.
                    if (recDept != null && recOrg != null) {
                        String cacheKey =recOrg.getPkValue() + "entryrecdept";
                        List<Long> recDeptIds = new ArrayList<>(8);
                        if (isCache(cacheMap, cacheKey)) {
                            recDeptIds.addAll(cacheMap.get(cacheKey));
                        } else {
                            // 收货组织可用的收货部门范围内的对应收货部门
                            recDeptIds = OrgHelper.getOrgRelationIncludeSelf((Long) recOrg.getPkValue(), "15", "01",
                                    "toorg");
                            cacheMap.put(cacheKey, recDeptIds);
                        }

                        // 校验不通过返回提示
                        if (recDeptIds != null && recDeptIds.size() > 0 && !recDeptIds.contains(recDept.getPkValue())) {
                            this.addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行，收货部门“%2$s”不是收货组织可用的收货部门。",
                                    "PurApplyOrgValidator_7",
                                    "scmc-pm-opplugin"), (i + 1), recDept.getString("name")), ErrorLevel.Error);
                        }
                    }
                }

            }
        }
    }

    /**
     * Uses containsKey, so a key stored with a null value still counts as cached.
     */
    private static boolean isCache(Map<String, List<Long>> map, String key){
        return map.containsKey(key);
    }
}
