/*
 * Plain data holder for one server entry: string ids, a display name, the server's ip and port, a
 * country name and id and a logo, each read and written through getter and setter pairs. Values
 * are kept exactly as set and nothing here parses or checks them, so an unset text field is null,
 * an unset boolean false and an unset float 0.
 */
package com.green.marmot.HomeRecycler;

/**
 * One server line of the "linelist" answer.
 */
public class LineBean {
    private String lineid;
    private String name;
    private String id;
    /**
     * Kept as text, as received; nothing here checks that it is a valid address.
     */
    private String ip;
    /**
     * Text rather than a number, e.g. "8388", so any numeric use needs the caller to parse it
     * first.
     */
    private String port;
    private String dealid;
    private String country_name;
    private String country_id;
    private String logo;
    private boolean selector;
    private float netType;

    public String getLineid() {
        return lineid;
    }

    public void setLineid(String lineid) {
        this.lineid = lineid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setDealid(String dealid) {
        this.dealid = dealid;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getCountry_id() {
        return country_id;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setSelector(boolean selector) {
        this.selector = selector;
    }

    public void setNetType(float netType) {
        this.netType = netType;
    }
}
