/*
 * Gives each Robolectric test a fresh process state. beforeTest switches on content-provider
 * installation, then uses reflection through the sandbox's class loader to clear
 * androidx.startup's singleton and rebuild ProcessLifecycleOwner's counters and registry. All of
 * this happens before the superclass sets the test up. idleUntil is the shared wait that tests use
 * for results posted from background threads.
 */
package com.dalvilix.app.followtool;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves out: each test starts as a new process does on a
 * device, with the manifest's content providers (Picasso's, androidx.startup's) started before
 * Application.onCreate and the process lifecycle not yet started.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The test environment is reached through reflection, so if setInstallContentProviders is
        // absent the call fails here with NoSuchMethodException rather than at compile time.
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // Classes must come from the sandbox's loader, because copies loaded by the runner's own
        // loader are different classes whose statics the test never sees.
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        set(loader.loadClass("androidx.startup.AppInitializer"), null, "sInstance", null);
        Class<?> processClass = loader.loadClass("androidx.lifecycle.ProcessLifecycleOwner");
        // get() returns the process-wide owner. Its counters are reset to a not-started state:
        // zero started, zero resumed, and pause and stop already sent. The test's first activity
        // then reads as the app coming to the foreground.
        Object process = processClass.getMethod("get").invoke(null);
        set(processClass, process, "startedCounter", 0);
        set(processClass, process, "resumedCounter", 0);
        set(processClass, process, "pauseSent", true);
        set(processClass, process, "stopSent", true);
        // A new LifecycleRegistry replaces the old one, so state and observers left by the
        // previous test are dropped.
        Class<?> registry = loader.loadClass("androidx.lifecycle.LifecycleRegistry");
        set(processClass, process, "registry", registry.getConstructor(loader.loadClass("androidx.lifecycle.LifecycleOwner")).newInstance(process));
        // The resets run before the superclass's setup, so they are in place when the test's
        // application starts.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * getDeclaredField sees only fields declared on type itself, not inherited ones. target is
     * null for a static field.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper until the condition holds: loader and AsyncTask results come from other threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // The condition is tested after each idle, so a result that arrives just before the
        // 20-second deadline still passes. The 20 ms sleep gives the background threads time to
        // post.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
