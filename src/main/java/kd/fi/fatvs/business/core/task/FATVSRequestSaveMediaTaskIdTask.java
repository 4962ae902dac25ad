package kd.fi.fatvs.business.core.task;

/**
 * 为数字员工请求生成自我介绍语音或视频，并保存任务号。
 */
public final class FATVSRequestSaveMediaTaskIdTask {

    private static final FATVSRequestSaveMediaTaskIdTask INSTANCE = new FATVSRequestSaveMediaTaskIdTask();

    private FATVSRequestSaveMediaTaskIdTask() {
    }

    public static FATVSRequestSaveMediaTaskIdTask getInstance() {
        return INSTANCE;
    }

    /**
     * @param employeeId 数字员工 id
     * @param interactType 交互方式，可为 null
     * @param selfIntroduction 自我介绍文本，可为 null
     * @param interactSort 交互类别
     */
    public void requestAndSaveMediaTaskId(Long employeeId, String interactType, String selfIntroduction,
            String interactSort) {
        throw new UnsupportedOperationException("TODO");
    }
}
