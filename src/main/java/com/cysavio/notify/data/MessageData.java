/*
 * An immutable record of one message: a word id, the params for formatting it, and a time. The
 * params array is stored as passed, not copied.
 */
package com.cysavio.notify.data;

public class MessageData {
    private final Object[] params;
    private final String wordId;
    private final Long time;
    public MessageData(String wordId, Object[] params, Long time){

        this.params = params;
        this.wordId = wordId;
        this.time = time;
    }
    public Object[] getParams() { return params; }
    public String getWordId() { return wordId; }

    public Long getTime() { return time; }
}
