package com.green.marmot.message;

/**
 * One guestbook row; is_user 1 is the user's own message, 0 the service's.
 */
public class MsgBean {
    private String msgId;
    private String content;
    private int is_user;

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIs_user() {
        return is_user;
    }

    public void setIs_user(int is_user) {
        this.is_user = is_user;
    }
}
