/*
 * Builds one operation log record from the caller's name, description and object, adds the current
 * user and time, and saves it right away, so each call is a separate save.
 */
package kd.fi.fatvs.business.skill.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志记录（fatvs_logoprecord）：谁在何时对什么对象做了什么操作。
 */
public final class LogOpRecordHelper {

    private static final String ENTITY = "fatvs_logoprecord";

    private LogOpRecordHelper() {
    }

    /** 保存一条操作日志，操作人为当前用户。 */
    public static void saveOpRecord(String opName, String opDesc, String opObj) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("opname", opName);
        record.set("opdesc", opDesc);
        record.set("opobj", opObj);
        record.set("operator", RequestContext.get().getCurrUserId());
        record.set("optime", new Date());
        // Saved alone as a one-element array; callers that log many operations trigger one save
        // per call.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
