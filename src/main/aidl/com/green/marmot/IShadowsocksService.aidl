package com.green.marmot;

import com.green.marmot.IShadowsocksServiceCallback;

interface IShadowsocksService {
    int getState();

    oneway void registerCallback(IShadowsocksServiceCallback cb);
    oneway void unregisterCallback(IShadowsocksServiceCallback cb);

    oneway void use(int profileId);
    void useSync(int profileId);
}
