// Stand-in for the platform's kd.bos.entity.IFrameMessage: a message posted to an iframe page; its origin is accepted and ignored (see README).
package kd.bos.entity;

public class IFrameMessage {
    private String type;
    private Object content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOrigin(String origin) {
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
