// Part of the stand-in backend (stubs/server): the host side that starts it before Robolectric loads the app.
package stubserver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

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

    /**
     * Push is set up again for this test's application, as in a new app process: a test of another runner in
     * the same sandbox may have left it set up, with the receiver of an application that is gone.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        resetPush(bootstrappedMethod.getDeclaringClass().getClassLoader());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * Between two tests the host does what a new app process would: replies still on their way land before
     * the loopers are reset (not in the next test), and FileProvider and Glide forget the roots and caches they
     * opened in the last test's directories, and push is set up again for the next application.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            StubServer.shared().awaitQuiet(100, 5000);
            Class<?> provider = Class.forName("androidx.core.content.FileProvider", false,
                    bootstrappedMethod.getDeclaringClass().getClassLoader());
            Field cache = provider.getDeclaredField("sCache");
            cache.setAccessible(true);
            Map<?, ?> roots = (Map<?, ?>) cache.get(null);
            synchronized (roots) {
                roots.clear();
            }
            // Glide keeps the caches it opened in the last test's directories
            Class.forName("com.bumptech.glide.Glide", true, provider.getClassLoader()).getMethod("tearDown").invoke(null);
            // the next application sets push up again, as a new process does (the last one's receiver went with it)
            resetPush(provider.getClassLoader());
        } catch (InterruptedException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static void resetPush(ClassLoader loader) throws ReflectiveOperationException {
        Field push = Class.forName("com.fenlanix.push_library.PushManager2", false, loader).getDeclaredField("initialized");
        push.setAccessible(true);
        push.set(null, false);
        Class<?> center = Class.forName("com.fenlanix.push_library.core.PushCenter", true, loader);
        Field receiver = center.getDeclaredField("connectionReceiver");
        receiver.setAccessible(true);
        receiver.set(center.getMethod("getInstance").invoke(null), null);
    }
}
