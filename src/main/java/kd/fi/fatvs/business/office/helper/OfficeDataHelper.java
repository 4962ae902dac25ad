package kd.fi.fatvs.business.office.helper;

/**
 * 领域（fatvs_office）数据。
 */
public final class OfficeDataHelper {

    private OfficeDataHelper() {
    }

    /** 缓存中的本月明星员工 id。 */
    public static Long getStarEmployeeFromCache() {
        throw new UnsupportedOperationException("TODO");
    }

    /** 领域的最大显示顺序（seqshow），无数据为 0。 */
    public static int getMaxSeqShow() {
        throw new UnsupportedOperationException("TODO");
    }
}
