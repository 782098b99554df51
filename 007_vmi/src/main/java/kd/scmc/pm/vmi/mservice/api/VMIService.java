package kd.scmc.pm.vmi.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * VMI服务: what the VMI settlement offers other apps: whether, and making, the transfer bills of settle source bills,
 * whether, and deleting, those of source bills taken back, and settling audited transfer bills.
 */
public interface VMIService {

	Map<String, Object> checkGenerateTransferBill(String VMISettleSrcBillEntity, List<Long> ids);

	Map<String, Object> generateTransferBill(String VMISettleSrcBillEntity, List<Long> ids,
			Map<String, Object> checkParam);

	Map<String, Object> checkDeleteTransferBill(String VMISettleSrcBillEntity, List<Long> ids);

	Map<String, Object> deleteTransferBill(String VMISettleSrcBillEntity, List<Long> ids, List<Long> needDeleteBillIds);

	@Deprecated
	void AsyncExecuteVMISettle(List<Long> ids);
}
