/*
 * Callable for a thread pool that runs the blocking request-and-poll of
 * FATVSIFlyTekHelper.getVideoUrl and returns its URL, or "" on failure.
 */
package kd.fi.fatvs.business.core.task;

import java.util.concurrent.Callable;

import kd.fi.fatvs.business.core.dto.request.IFlyTekRequestDTO;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;

/**
 * 异步请求讯飞生成虚拟人视频，结果为视频地址（失败为空）。
 */
public class FATVSIFlyTekRequestMediaTask implements Callable<String> {

    /**
     * The request is fixed at construction.
     */
    private final IFlyTekRequestDTO requestDTO;

    public FATVSIFlyTekRequestMediaTask(IFlyTekRequestDTO requestDTO) {
        this.requestDTO = requestDTO;
    }

    @Override
    public String call() {
        // Blocks until the task finishes, fails or times out.
        return FATVSIFlyTekHelper.getVideoUrl(requestDTO);
    }
}
