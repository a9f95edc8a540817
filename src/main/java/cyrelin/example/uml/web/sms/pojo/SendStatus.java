/*
 * Carries one SMS send result: a flag, false until set, for whether a provider accepted the
 * message, plus progress notes in order.
 */
package cyrelin.example.uml.web.sms.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 短信发送状态
 */
public class SendStatus {

    /**
     * 是否已有服务商接收短信
     */
    private Boolean status = false;

    /**
     * 发送过程信息
     */
    private List<String> messages = new ArrayList<>();

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    /**
     * Returns the field's own list rather than a copy, so callers add notes through it, since
     * there is no setter.
     */
    public List<String> getMessages() {
        return messages;
    }
}
