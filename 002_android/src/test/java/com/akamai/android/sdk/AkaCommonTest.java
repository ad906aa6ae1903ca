/*
 * Tests AkaCommon startup, registrar discovery, push delivery and the choice of stream handler
 * under Robolectric. Each test declares registrars by writing meta-data for the discovery service
 * into the shadow package manager, then starts the runtime and waits for the result that its
 * listener queues. Later tests share one successful start through started().
 */
package com.akamai.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.akamai.android.AkaPushNotificationHandler;
import com.akamai.android.AkaStreamHandler;
import com.akamai.android.components.Component;
import com.akamai.android.components.ComponentDiscoveryService;
import com.akamai.android.components.ComponentInfo;
import com.akamai.android.components.ComponentRegistrar;
import com.akamai.android.components.Dependency;
import com.akamai.android.sdk.net.AkaURLDefStreamHandler;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** AkaCommon keeps a started runtime for the process, so the failing starts run first (a_). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AkaCommonTest {

    /** A registrar whose component is itself; it needs Context, serves "https" and pushes. */
    public abstract static class Part implements ComponentRegistrar, AkaStreamHandler, AkaPushNotificationHandler {
        /**
         * Each instance has its own handler, so assertSame in the priority test shows which
         * component answered.
         */
        final URLStreamHandler handler = new AkaURLDefStreamHandler(true);
        int priority;
        Map<String, String> push;

        /**
         * Subclasses override this to require an interface that the runtime may not provide.
         */
        Class<?> need() {
            return Context.class;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Component<?> getComponent() {
            // The factory returns this very object, so common.get gives back the registrar itself,
            // and the tests can set and read its fields.
            return Component.builder((Class<Part>) getClass()).add(Dependency.required(need()))
                .factory(c -> this).componentInfo(new ComponentInfo("test", "1")).build();
        }

        @Override
        public URLStreamHandler getUrlStreamHandler(String protocol) {
            return "https".equals(protocol) ? handler : null;
        }

        @Override
        public int getStreamHandlerPriority() {
            return priority;
        }

        @Override
        public boolean handlePushNotification(Map<String, String> data) {
            push = data;
            // Claims the push only when the map holds a key equal to the class's simple name, such
            // as "High".
            return data.containsKey(getClass().getSimpleName());
        }
    }

    public static class Low extends Part {}

    public static class High extends Part {}

    /**
     * Requires Runnable, which no component offers here, so a start with it fails.
     */
    public static class Needy extends Part {
        @Override
        Class<?> need() {
            return Runnable.class;
        }
    }

    private static final BlockingQueue<Boolean> STATUS = new LinkedBlockingQueue<>();
    /**
     * Each initialization result is queued, and start takes the next one.
     */
    private static final AkaCommon.AkaCommonInitialization LISTENER = STATUS::add;
    private static boolean started;

    private static void declare(String... registrars) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageManager pm = ctx.getPackageManager();
        ServiceInfo info = pm.getServiceInfo(new ComponentName(ctx, ComponentDiscoveryService.class), 0);
        // A fresh bundle replaces whatever earlier calls declared.
        info.metaData = new Bundle();
        for (String name : registrars) {
            info.metaData.putString("com.akamai.android.components:" + name, ComponentRegistrar.class.getName());
        }
        shadowOf(pm).addOrUpdateService(info);
    }

    private static boolean start() throws Exception {
        AkaCommon.addListener(LISTENER);
        AkaCommon.initialize(RuntimeEnvironment.getApplication());
        // Waits up to ten seconds; a timeout gives null, which throws when unboxed to boolean.
        return STATUS.poll(10, TimeUnit.SECONDS);
    }

    private static AkaCommon started() throws Exception {
        if (!started) {
            // Of the four entries, the missing class cannot load and String is not a registrar, so
            // only Low and High should survive. If the start fails, the flag stays false and the
            // next test tries again.
            declare(Low.class.getName(), "com.akamai.android.sdk.Missing", String.class.getName(), High.class.getName());
            started = start();
        }
        return AkaCommon.getInstance();
    }

    @Test
    public void a_startFailsWithoutRegistrarOrWithUnmetDependency() throws Exception {
        // Nothing has been declared yet, so no registrar is found and the start reports false.
        assertFalse(start());
        assertTrue(AkaCommon.getComponentRegistrars().isEmpty());

        declare(Needy.class.getName());
        assertFalse(start());
        // Needy is found, giving one registrar, but its unmet Runnable dependency fails the start.
        assertEquals(1, AkaCommon.getComponentRegistrars().size());
    }

    @Test
    public void b_discoverySkipsBadEntries() throws Exception {
        AkaCommon common = started();
        assertTrue(started);
        assertEquals(2, AkaCommon.getComponentRegistrars().size());
        assertTrue(common.get(Low.class) instanceof Low);
    }

    @Test
    public void c_pushGoesToEveryHandler() throws Exception {
        AkaCommon common = started();
        Map<String, String> data = Collections.singletonMap("High", "x");
        // Only High claims the key "High", yet the result is true, and both handlers saw the same
        // map.
        assertTrue(common.handlePushNotification(data));
        assertSame(data, common.get(Low.class).push);
        assertSame(data, common.get(High.class).push);
        // No handler claims an empty map.
        assertFalse(common.handlePushNotification(Collections.emptyMap()));
        assertThrows(NullPointerException.class, () -> common.handlePushNotification(null));
    }

    @Test
    public void d_urlHandlerOfHighestPriority() throws Exception {
        AkaCommon common = started();
        Low low = common.get(Low.class);
        High high = common.get(High.class);
        low.priority = 1;
        high.priority = 2;
        assertSame(high.handler, common.getUrlStreamHandler("https"));
        // Raising Low above High switches the answer, so the highest priority wins on each call.
        low.priority = 3;
        assertSame(low.handler, common.getUrlStreamHandler("https"));
        // Both parts serve only "https".
        assertNull(common.getUrlStreamHandler("http"));
    }
}
