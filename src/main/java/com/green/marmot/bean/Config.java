/*
 * Plain holder for one rule read from a server answer: a title and content text plus three
 * integers, loginnum, linknum and relation, each with a getter and setter. The class applies none
 * of them itself; the integers read 0 and the texts null until set.
 */
package com.green.marmot.bean;

/**
 * One rate-prompt rule from the login's "comment" list.
 */
public class Config {
    private String title;
    private String content;
    private int loginnum;
    private int linknum;
    private int relation;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLoginnum() {
        return loginnum;
    }

    public void setLoginnum(int loginnum) {
        this.loginnum = loginnum;
    }

    public int getLinknum() {
        return linknum;
    }

    public void setLinknum(int linknum) {
        this.linknum = linknum;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }
}
