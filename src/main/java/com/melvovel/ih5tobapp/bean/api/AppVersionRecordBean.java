package com.melvovel.ih5tobapp.bean.api;

/**
 * A version record (version_num, desc) or a help entry (question, answer).
 */
public class AppVersionRecordBean {

    private String version_num;
    private String desc;
    private String question;
    private String answer;

    public String getVersion_num() {
        return version_num;
    }

    public String getDesc() {
        return desc;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
