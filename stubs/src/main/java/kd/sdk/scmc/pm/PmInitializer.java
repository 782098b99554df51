// Stand-in for the purchase-management extension point of the platform SDK (kd.sdk): the delegates that the app
// starter sets, through which other modules reach the app's own helpers.
package kd.sdk.scmc.pm;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class PmInitializer {

	public static Consumer<List<DynamicObject>> completeOrderBillInfo;
	public static Function<DynamicObject, Map<String, BigDecimal>> calcOrderAllAmount;
	public static Function<DynamicObject, Map<String, BigDecimal>> calcOrderTotalAmount;
	public static Consumer<DynamicObject> calcOrderAmountPlan;
	public static Function<Long, Map<String, Object>> getPmAppParameterMap;
	public static BiFunction<Long, String, Object> getPmAppParameter;
	public static Predicate<Long> isVmi;
	public static Consumer<List<DynamicObject>> completeApplyBillInfo;
	public static Function<DynamicObject, Map<String, BigDecimal>> calcApplyAllAmount;
}
