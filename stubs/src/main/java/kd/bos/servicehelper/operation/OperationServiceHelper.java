// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: operations run on stored records (see README).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks,
            OperateOption option) {
        return Operations.execute(operateKey, entity, pks);
    }
}
