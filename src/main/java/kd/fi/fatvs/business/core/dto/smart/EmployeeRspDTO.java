/*
 * Mutable holder for the four maps the smart-screen page needs at start: page information, speech
 * settings, avatar settings and the digital employee. Each map is set separately and may be null.
 * toString prints all four maps for logging.
 */
package kd.fi.fatvs.business.core.dto.smart;

import java.util.Map;

/**
 * 智能大屏初始化时发给页面的信息：页面、语音、虚拟人与数字员工。
 */
public class EmployeeRspDTO {

    /**
     * Page layout information as a map of keys to values.
     */
    private Map<String, Object> initPage_info;

    /**
     * Speech interface settings.
     */
    private Map<String, Object> iflytek_audio;

    /**
     * Avatar (live video) settings.
     */
    private Map<String, Object> iflytek_live;

    /**
     * Digital employee details.
     */
    private Map<String, Object> employee_info;

    public Map<String, Object> getInitPage_info() {
        return initPage_info;
    }

    public void setInitPage_info(Map<String, Object> initPage_info) {
        this.initPage_info = initPage_info;
    }

    public Map<String, Object> getIflytek_audio() {
        return iflytek_audio;
    }

    public void setIflytek_audio(Map<String, Object> iflytek_audio) {
        this.iflytek_audio = iflytek_audio;
    }

    public Map<String, Object> getIflytek_live() {
        return iflytek_live;
    }

    public void setIflytek_live(Map<String, Object> iflytek_live) {
        this.iflytek_live = iflytek_live;
    }

    public Map<String, Object> getEmployee_info() {
        return employee_info;
    }

    public void setEmployee_info(Map<String, Object> employee_info) {
        this.employee_info = employee_info;
    }

    /**
     * Includes the full contents of all four maps, so the output grows with them.
     */
    @Override
    public String toString() {
        return "EmployeeRspDTO{initPage_info=" + initPage_info + ", iflytek_audio=" + iflytek_audio
                + ", iflytek_live=" + iflytek_live + ", employee_info=" + employee_info + "}";
    }
}
