package kd.fi.fatvs.business.skill.helper;

/**
 * 操作日志记录。
 */
public final class LogOpRecordHelper {

    private LogOpRecordHelper() {
    }

    /** 保存一条操作日志。 */
    public static void saveOpRecord(String opName, String opDesc, String opObj) {
        throw new UnsupportedOperationException("TODO");
    }
}
