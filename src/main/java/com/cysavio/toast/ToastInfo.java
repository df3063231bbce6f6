/*
 * Plain holder for one prompt: its type, title, content text and the callbacks for its OK and
 * cancel buttons, set through setters and read back through getters.
 */
package com.cysavio.toast;

/**
 * One queued prompt: type 1 has one button, type 2 two.
 */
public class ToastInfo {
    /**
     * No check is made here, so any int is stored.
     */
    private int type;
    private String titleName;
    private String content;
    /**
     * Both callbacks start null and are handed back exactly as stored, so a caller must check for
     * null before running one.
     */
    private ToastCallback onOK;
    private ToastCallback onCancel;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ToastCallback getOnOK() {
        return onOK;
    }

    public void setOnOK(ToastCallback onOK) {
        this.onOK = onOK;
    }

    public ToastCallback getOnCancel() {
        return onCancel;
    }

    public void setOnCancel(ToastCallback onCancel) {
        this.onCancel = onCancel;
    }
}
