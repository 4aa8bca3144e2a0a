package com.torbevan.torbevan;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.toolbox.NoCache;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.network.GetToken;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: starts the web service stand-in (stubs/service) once per test JVM, and
 * runs the main looper until a condition holds.
 */
public final class TestSupport {

    private static Process service;

    private TestSupport() {
    }

    public static synchronized void startService() throws Exception {
        if (service != null || listening()) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/service/WebServiceStandIn.java", "target/stub-tls/server.p12", "changeit",
                "stubs/service/data");
        builder.redirectErrorStream(true);
        service = builder.start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("the service stand-in did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) {
                    System.out.println("service: " + l);
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, 20 s at the most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for work that ends with nothing to wait on. */
    public static void settle(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        try {
            waitFor(() -> System.currentTimeMillis() > end);
        } catch (AssertionError ignored) {
        }
    }

    /**
     * A new app data folder comes with every test, but DatabaseHelper keeps its first instance
     * in a static field: drop it, so the test gets a database of its own.
     */
    public static void freshDatabase() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * From now on the app's Volley requests (CustomRequest) all get the status from the service;
     * returns the count of requests sent.
     */
    public static AtomicInteger answerVolleyWith(int status) throws Exception {
        AtomicInteger sent = new AtomicInteger();
        RequestQueue queue = new RequestQueue(new NoCache(), request -> {
            sent.incrementAndGet();
            throw new ServerError(new NetworkResponse(status, new byte[0], false, 0, Collections.emptyList()));
        });
        queue.start();
        Field field = AppController.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        field.set(AppController.getInstance(), queue);
        return sent;
    }

    /** The seeded user of stubs/service/data/users.json. */
    public static final String EMAIL = "doctor@example.com";
    public static final String PASSWORD = "secret123";

    /**
     * Signs in as the app keeps a signed-in user: past the first opening, with its activation
     * data, and a fresh token from the service through GetToken.
     */
    public static void signIn() throws Exception {
        startService();
        freshDatabase();
        Context context = RuntimeEnvironment.getApplication();
        new LocalStore(context).setFirstOpeningFalse();
        DatabaseHelper.getInstance(context).insertActivationData(new ActivationData(null, EMAIL, PASSWORD));
        new GetToken(context).execute().get();
    }

    /**
     * From now on every AsyncTask starts 300 ms late; the returned set collects the classes on the
     * main thread's stack whenever it is then found waiting for a task (AsyncTask.get).
     */
    public static Set<String> mainThreadWaiters() {
        Thread main = Thread.currentThread();
        Set<String> waiters = ConcurrentHashMap.newKeySet();
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            StackTraceElement[] stack = main.getStackTrace();
            if (Arrays.stream(stack).anyMatch(e -> e.getClassName().equals("android.os.AsyncTask")
                    && e.getMethodName().endsWith("get"))) {
                Arrays.stream(stack).forEach(e -> waiters.add(e.getClassName()));
            }
            task.run();
        }).start());
        return waiters;
    }
}
