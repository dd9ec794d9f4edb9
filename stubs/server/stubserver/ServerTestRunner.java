// Part of the stand-in backend (stubs/server): the host side that starts it before Robolectric loads the app.
package stubserver;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the stand-in server: starts StubServer.shared() (which points ServerConfig at it)
 * before any sandbox or application exists, and keeps the stubserver package out of the sandbox so that
 * every test class sees the one server of this JVM.
 */
public class ServerTestRunner extends RobolectricTestRunner {
    public ServerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServer.shared();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .build();
    }
}
