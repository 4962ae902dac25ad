/*
 * Single operation name for the operation log, whose display text is loaded from resources under a
 * key built from its value, here LogOpNameEnum_adjust.
 */
package kd.fi.fatvs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作日志的操作名称（ASJUST 即“调整”，拼写沿用调用处）。
 */
public enum LogOpNameEnum {
    ASJUST("adjust", "调整");

    private final String value;

    private final String name;

    LogOpNameEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "LogOpNameEnum_" + value, "fi-fatvs-common");
    }
}
