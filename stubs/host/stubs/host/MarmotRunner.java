// Stands in for the Android runtime: Robolectric set up as this app's host.
package stubs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host: the JNI class stays outside the sandboxes (its library can load
 * in one class loader only) and the TUN device stand-in is installed.
 */
public class MarmotRunner extends RobolectricTestRunner {

    public MarmotRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.green.marmot.System")
                .build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[]{ShadowVpnServiceBuilder.class};
    }
}
