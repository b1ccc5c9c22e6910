// Stands in for the TUN device: Robolectric's VpnService.Builder.establish returns null, this gives a real descriptor.
package stubs.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tunnel is the file tun0 in the app's cache dir, opened read-write, so tun2socks gets a
 * descriptor it can hold. The builder's other methods stay real, except where the real one cannot
 * run on the JVM: the String forms of addAddress and addRoute parse the address here (the JVM
 * lacks Android's InetAddress.parseNumericAddress) and hand it to the real InetAddress forms; the
 * app lists check the package with the app's PackageManager (the real ones ask the system package
 * service, which Robolectric does not have) and fill the builder's config as the real ones do.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApplication(packageName, true);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApplication(packageName, false);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0");
        try {
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private VpnService.Builder addApplication(String packageName, boolean allowed)
            throws PackageManager.NameNotFoundException {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        if ((allowed ? config.disallowedApplications : config.allowedApplications) != null) {
            throw new UnsupportedOperationException((allowed ? "addDisallowedApplication" : "addAllowedApplication")
                    + " already called");
        }
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        List<String> list = allowed ? config.allowedApplications : config.disallowedApplications;
        if (list == null) {
            list = new ArrayList<>();
            if (allowed) {
                config.allowedApplications = list;
            } else {
                config.disallowedApplications = list;
            }
        }
        list.add(packageName);
        return builder;
    }

    /**
     * Like Android's: an IPv4 or IPv6 literal, never a name to look up.
     */
    private static InetAddress parseNumericAddress(String address) {
        if (address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            try {
                return InetAddress.getByName(address);
            } catch (UnknownHostException ignored) {
            }
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }
}
