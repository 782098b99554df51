package kd.scmc.pmp.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 阶梯价格: the stair prices of a price list row (purstairprice: stairqtystart, stairqtyend, stairprice). The
 * stairs are at least two, the first starts at 0, each ends above its start and starts where the one before ends,
 * and each has a price within the row's price floor and ceiling (a ceiling of 0 is none).
 */
public class PurStairPriceHelper {

	public static final int OK = 0;
	public static final int TOO_FEW_STAIRS = 1;
	public static final int FIRST_NOT_FROM_ZERO = 2;
	public static final int END_NOT_ABOVE_START = 3;
	public static final int NOT_CONTINUOUS = 4;
	public static final int NO_PRICE = 5;
	public static final int ABOVE_CEILING = 6;
	public static final int BELOW_FLOOR = 7;

	/**
	 * The first fault of the stairs, OK where there is none.
	 */
	public static int getCheckStairPrice(BigDecimal minPrice, BigDecimal maxPrice, DynamicObjectCollection stairs) {
		if (stairs == null || stairs.size() < 2) {
			return TOO_FEW_STAIRS;
		}
		BigDecimal lastEnd = BigDecimal.ZERO;
		for (int i = 0; i < stairs.size(); i++) {
			DynamicObject stair = stairs.get(i);
			BigDecimal start = stair.getBigDecimal("stairqtystart");
			BigDecimal end = stair.getBigDecimal("stairqtyend");
			BigDecimal price = stair.getBigDecimal("stairprice");
			if (i == 0 && start.signum() != 0) {
				return FIRST_NOT_FROM_ZERO;
			}
			if (end.compareTo(start) <= 0) {
				return END_NOT_ABOVE_START;
			}
			if (i > 0 && start.compareTo(lastEnd) != 0) {
				return NOT_CONTINUOUS;
			}
			if (price.signum() == 0) {
				return NO_PRICE;
			}
			if (maxPrice != null && maxPrice.signum() > 0 && price.compareTo(maxPrice) > 0) {
				return ABOVE_CEILING;
			}
			if (minPrice != null && price.compareTo(minPrice) < 0) {
				return BELOW_FLOOR;
			}
			lastEnd = end;
		}
		return OK;
	}

	/**
	 * The message of a fault that getCheckStairPrice gave.
	 */
	public static String getDetailMsg(int checkResult) {
		switch (checkResult) {
		case TOO_FEW_STAIRS:
			return ResManager.loadKDString("阶梯价格至少需要两行。", "PurStairPriceHelper_1", "scmc-pm-business");
		case FIRST_NOT_FROM_ZERO:
			return ResManager.loadKDString("第1行的“有效区间-从”应为0。", "PurStairPriceHelper_2", "scmc-pm-business");
		case END_NOT_ABOVE_START:
			return ResManager.loadKDString("每行“有效区间-至”应大于“有效区间-从”。", "PurStairPriceHelper_3", "scmc-pm-business");
		case NOT_CONTINUOUS:
			return ResManager.loadKDString("每行的“有效区间-从”应等于上一行“有效区间-至”。", "PurStairPriceHelper_4",
					"scmc-pm-business");
		case NO_PRICE:
			return ResManager.loadKDString("请填写“阶梯价格”。", "PurStairPriceHelper_5", "scmc-pm-business");
		case ABOVE_CEILING:
			return ResManager.loadKDString("阶梯价格不能大于最高限价。", "PurStairPriceHelper_6", "scmc-pm-business");
		case BELOW_FLOOR:
			return ResManager.loadKDString("阶梯价格应大于等于最低限价。", "PurStairPriceHelper_7", "scmc-pm-business");
		default:
			return "";
		}
	}
}
