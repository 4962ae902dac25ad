/*
 * Mutable bean describing one warning. It holds the index value, its bounds, the comparison mode
 * and the alarm value, all as strings, so the code that reads them must parse them. indextype
 * tells whether the numbers are absolute or percentages.
 */
package kd.fi.fatvs.business.core.dto.interaction;

/**
 * 数字员工的一条预警信息；数值以文本表示。
 */
public class FATVSWarnInfoDTO {

    /** 预警状态，"1" 为正常表述 */
    private String alarmStatus;

    /** 指标类型：0 绝对值，1 百分比 */
    private String indextype;

    /**
     * The measured index value, in text form.
     */
    private String indexValue;

    /**
     * Lower bound in text; with indextype "1" it is a percentage.
     */
    private String minvalue;

    /**
     * Upper bound in text; it is read with the same unit as minvalue.
     */
    private String maxvalue;

    /** 比较方式 "0".."3" */
    private String compareStatus;

    /**
     * The value that triggered the warning, in text form.
     */
    private String alarmValue;

    /**
     * The skill the warning belongs to.
     */
    private String warnSkill;

    /**
     * The index being watched.
     */
    private String warnIndex;

    public String getAlarmStatus() {
        return alarmStatus;
    }

    public void setAlarmStatus(String alarmStatus) {
        this.alarmStatus = alarmStatus;
    }

    public String getIndextype() {
        return indextype;
    }

    public void setIndextype(String indextype) {
        this.indextype = indextype;
    }

    public String getIndexValue() {
        return indexValue;
    }

    public void setIndexValue(String indexValue) {
        this.indexValue = indexValue;
    }

    public String getMinvalue() {
        return minvalue;
    }

    public void setMinvalue(String minvalue) {
        this.minvalue = minvalue;
    }

    public String getMaxvalue() {
        return maxvalue;
    }

    public void setMaxvalue(String maxvalue) {
        this.maxvalue = maxvalue;
    }

    public String getCompareStatus() {
        return compareStatus;
    }

    public void setCompareStatus(String compareStatus) {
        this.compareStatus = compareStatus;
    }

    public String getAlarmValue() {
        return alarmValue;
    }

    public void setAlarmValue(String alarmValue) {
        this.alarmValue = alarmValue;
    }

    public String getWarnSkill() {
        return warnSkill;
    }

    public void setWarnSkill(String warnSkill) {
        this.warnSkill = warnSkill;
    }

    public String getWarnIndex() {
        return warnIndex;
    }

    public void setWarnIndex(String warnIndex) {
        this.warnIndex = warnIndex;
    }
}
