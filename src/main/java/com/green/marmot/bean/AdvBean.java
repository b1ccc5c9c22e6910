package com.green.marmot.bean;

/**
 * One ad of the "advertisement" list: its image and the page a tap opens.
 */
public class AdvBean {
    private String id;
    private String img;
    private String url;

    public void setId(String id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
