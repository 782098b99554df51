package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购申请单服务: what other apps ask of purchase requisitions: the quantities of rows, default values of
 * requisitions they make, the operators who buy materials, operators they set on rows and which bills are being
 * changed.
 */
public interface PurApplyService {

	/** 分录的申请数量及关联数量：success、message、data */
	Map<String, Object> getQtyAndJoinQtyByEntryId(List<Long> entryIds);

	/** 采购申请单生单赋值 */
	List<DynamicObject> batchSetPRDefValue(List<DynamicObject> bills);

	/** 物料对应的采购员 */
	@Deprecated
	Map<String, Map<String, Object>> getMaterialFitOperator(Long orgPkValue, Set<String> materialIDSet);

	/** 物料对应的采购员：物料ID -> operator、operatorgroup */
	Map<Long, Map<String, Object>> getMaterialFitOperatorNew(Long orgPkValue, Set<Long> materialIDSet);

	/** 批量更新分录的采购员、采购组和采购方式：分录ID -> id、entryoperator、entryoperatorgroup、purmethod */
	List<Map<String, Object>> updateOperatorAndGroup(Map<Long, Map<String, Object>> params);

	/** 变更中的采购申请单 */
	Map<Long, Boolean> getPurApplyChangeStatus(Set<Long> billIDSet);
}
