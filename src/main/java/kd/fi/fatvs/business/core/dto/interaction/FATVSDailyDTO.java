/*
 * Mutable bean holding the day's processed count and hours saved.
 */
package kd.fi.fatvs.business.core.dto.interaction;

import java.math.BigDecimal;

/**
 * 数字员工当日统计：处理条数与节约小时数。
 */
public class FATVSDailyDTO {

    /**
     * Stays null until set.
     */
    private Long handleCount;

    /**
     * Hours saved, kept as BigDecimal for exact decimals.
     */
    private BigDecimal saveHourCount;

    public Long getHandleCount() {
        return handleCount;
    }

    public void setHandleCount(Long handleCount) {
        this.handleCount = handleCount;
    }

    public BigDecimal getSaveHourCount() {
        return saveHourCount;
    }

    public void setSaveHourCount(BigDecimal saveHourCount) {
        this.saveHourCount = saveHourCount;
    }
}
