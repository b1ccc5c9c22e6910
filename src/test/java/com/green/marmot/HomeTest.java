package com.green.marmot;

import static org.junit.Assert.assertEquals;

import com.jalradex.netlib.utils.SPUtil;

import org.junit.Test;

public class HomeTest extends AppTestBase {

    @Test
    public void newUserLogsInAndSeesTheFirstLine() {
        home();
        assertEquals("Smart Connect", text(R.id.tv_country));
        assertEquals(1, SPUtil.getInt("login_count", 0));
    }
}
