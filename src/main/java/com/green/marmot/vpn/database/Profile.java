package com.green.marmot.vpn.database;

/**
 * One row of the profile table: the server to reach and how the tunnel is set up.
 */
public class Profile {
    public int id;
    public String name = "Marmot";
    public String host = "";
    public int localPort = 1080;
    public int remotePort = 8388;
    public String password = "";
    public String method = "aes-256-gcm";
    public String route = "all";
    // When proxyApps is set, the packages in individual (one a line) are left outside the tunnel
    // if byPass is set, otherwise they are the only ones inside it.
    public boolean proxyApps;
    public boolean byPass;
    public String individual = "";
    public String uid = "";
    public String multip = "";
}
