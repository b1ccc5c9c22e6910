// The app's start under the host stand-in (run by stubs/start.sh).
package stubs.host;

import android.app.Application;
import android.net.Uri;

import com.green.marmot.R;
import com.green.marmot.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.backend.Backend;

/**
 * The app's start (stubs/start.sh): the backend stand-in, then the launcher activity with
 * Robolectric as host, printing each screen reached until home shows the current line.
 */
@RunWith(MarmotRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Backend backend = new Backend(Uri.parse(app.getString(R.string.urllist)).getPort(),
                app.getString(R.string.key), new File("stubs/backend"));
        backend.start();
        try {
            Host host = new Host();
            host.launch(SplashActivity.class);
            boolean home = host.runUntil(host::homeShown, 60000);
            host.show(host.top());
            System.out.println(home ? "Home screen reached." : "Home screen not reached.");
        } finally {
            backend.stop();
        }
    }
}
