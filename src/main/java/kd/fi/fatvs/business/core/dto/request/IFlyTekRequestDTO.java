/*
 * Immutable request for media generation, apart from params. The three-argument constructor fills
 * only what speech synthesis needs. The eleven-argument one also fills the avatar fields used for
 * video. FATVSIFlyTekHelper.requestMediaTask sends the avatar fields only when the format is
 * "mp4", so for "mp3" requests they may stay null.
 */
package kd.fi.fatvs.business.core.dto.request;

import java.util.Map;

/**
 * 讯飞语音合成 / 虚拟人视频生成的请求参数。
 * 语音用 (发音人, 文本, 格式)；视频另带形象编码、背景与画面尺寸等。
 */
public class IFlyTekRequestDTO {

    /** 发音人（语音编码） */
    private String voiceNumber;

    /** 虚拟人形象编码 */
    private Integer imageNumber;

    /** 合成文本 */
    private String text;

    /** 背景类型，调用处固定 "0" */
    private String bgType;

    /** 虚拟人画面区域，如 "[0,0,1080,960]" */
    private String maskRegion;

    /** 背景图片地址 */
    private String bgImageUrl;

    /**
     * Frame width as text, for example String.valueOf of an integer parameter.
     */
    private String width;

    /**
     * Frame height as text, like width.
     */
    private String height;

    /** 输出格式：mp3 / mp4 */
    private String format;

    /** 语速 */
    private float speed;

    /** 调用处固定 "0" */
    private String alpha;

    /** 其余生成参数（参数名 -> 值，如 fps、samplerate、volume、pitch），可为 null */
    private Map<String, Object> params;

    /**
     * Speech form: image number and the avatar fields stay null, speed stays 0.0f and params stays
     * null until setParams.
     */
    public IFlyTekRequestDTO(String voiceNumber, String text, String format) {
        this.voiceNumber = voiceNumber;
        this.text = text;
        this.format = format;
    }

    /**
     * Video form. params is not included and must be attached afterwards with setParams.
     */
    public IFlyTekRequestDTO(String voiceNumber, Integer imageNumber, String text, String bgType, String maskRegion,
            String bgImageUrl, String width, String height, String format, float speed, String alpha) {
        this.voiceNumber = voiceNumber;
        this.imageNumber = imageNumber;
        this.text = text;
        this.bgType = bgType;
        this.maskRegion = maskRegion;
        this.bgImageUrl = bgImageUrl;
        this.width = width;
        this.height = height;
        this.format = format;
        this.speed = speed;
        this.alpha = alpha;
    }

    public String getVoiceNumber() {
        return voiceNumber;
    }

    public Integer getImageNumber() {
        return imageNumber;
    }

    public String getText() {
        return text;
    }

    public String getBgType() {
        return bgType;
    }

    public String getMaskRegion() {
        return maskRegion;
    }

    public String getBgImageUrl() {
        return bgImageUrl;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getFormat() {
        return format;
    }

    public float getSpeed() {
        return speed;
    }

    public String getAlpha() {
        return alpha;
    }

    /**
     * May be null. requestMediaTask puts it into the body as it is.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The map is stored by reference, so later changes by the caller show through.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
