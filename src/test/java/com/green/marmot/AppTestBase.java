package com.green.marmot;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.widget.TextView;

import com.green.marmot.activity.SlideHomeActivity;
import com.green.marmot.activity.SplashActivity;
import com.green.marmot.util.LocationTools;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;
import stubs.host.Host;
import stubs.host.MarmotRunner;

/**
 * Each test gets the backend stand-in and a host, as the app's start has them.
 */
@RunWith(MarmotRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected Backend backend;
    protected Host host;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process, but the sandbox keeps statics: drop the last test's.
        ReflectionHelpers.setStaticField(SkyLinkInit.class, "settings", null);
        ReflectionHelpers.setStaticField(SkyLinkInit.class, "profileManager", null);
        ReflectionHelpers.setStaticField(LocationTools.class, "instance", null);
        ((SkyLinkApplication) app).appConfig();
        startBackend(new File("stubs/backend"));
        host = new Host();
        host.print = false;
    }

    @After
    public void stopHost() throws InterruptedException {
        host.stop();
        backend.stop();
    }

    protected void startBackend(File dataDir) {
        backend = new Backend(Uri.parse(app.getString(R.string.urllist)).getPort(), app.getString(R.string.key), dataDir);
        backend.start();
    }

    /** Launches the app and waits for home to show the current line. */
    protected SlideHomeActivity home() {
        host.launch(SplashActivity.class);
        await(host::homeShown);
        return (SlideHomeActivity) host.top();
    }

    protected String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    protected void await(BooleanSupplier done) {
        assertTrue(host.runUntil(done, 20000));
    }
}
