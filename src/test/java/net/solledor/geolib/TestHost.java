package net.solledor.geolib;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.solledor.geolib.data.DataHandler;

import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests need of the host: a fresh library per test, tasks that run inline, the stand-in server
 * on the configured port, and a listener that records the events it hears.
 */
public class TestHost {

    private static Process server;

    /** The singletons outlive Robolectric's application, so each test starts without them. */
    public static void reset() throws Exception {
        for (Class<?> cls : new Class<?>[]{SolleDor.class, DataHandler.class})
            for (Field field : cls.getDeclaredFields())
                if (field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    public static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server.py", "8093").redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log")).start();
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", 8093).close();
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** A listener whose events, each its method's name and first argument, go into the list. */
    public static SolleDorListener recordingListener(List<Object[]> events) {
        return (SolleDorListener) Proxy.newProxyInstance(SolleDorListener.class.getClassLoader(),
                new Class<?>[]{SolleDorListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("equals"))
                        return proxy == args[0];
                    events.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    return null;
                });
    }

    public static List<String> names(List<Object[]> events) {
        List<String> names = new ArrayList<String>();
        for (Object[] event : events)
            names.add((String) event[0]);
        return names;
    }
}
