/*
 * Keeps one local HTTP server for the whole JVM and routes plain HTTP requests to it through the
 * http.proxyHost and http.proxyPort system properties. Tests put answers as files in its data
 * folder, read its request log, and wait while running Robolectric's main looper. Every write,
 * delete or log read goes through server(), so each one also starts the server if needed and
 * restores the proxy. resetSdk and setStatic clear the SDK's static state between tests.
 */
package com.selnofen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.selnofen.sdk.player.ThinkoEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Shared test plumbing: one stand-in server (every SDK host reaches it through the JVM proxy
 * properties), data files written by the tests, the server's request log, and a wait that runs the
 * main looper the way Android would.
 */
public final class SdkTestSupport {

    public static final String APP_KEY = "test-app-key";

    /**
     * Static, so every test class in the JVM shares one server, one data folder and one request
     * log.
     */
    private static StandInServer server;
    private static File data;

    private SdkTestSupport() {
    }

    /** Starts the server once per JVM and points the JVM proxy at it. Returns its data folder. */
    public static synchronized File server() throws IOException {
        // Only the first call, under the class lock, creates the folder and starts the server.
        if (server == null) {
            data = Files.createTempDirectory("standin").toFile();
            // Port 0 here and the later getPort call leave the choice of port to the server.
            server = StandInServer.start(0, data);
        }
        // Set on every call, not only the first, so calling server() undoes noProxy().
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return data;
    }

    public static int port() throws IOException {
        server();
        return server.getPort();
    }

    public static void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Writes a data file, path relative to the data folder (host/path[/action]). */
    public static File write(String path, String content) throws IOException {
        return write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(String path, byte[] content) throws IOException {
        File f = new File(server(), path);
        // Parent folders are created so a nested host/path file can be written in one call.
        f.getParentFile().mkdirs();
        // Written beside and moved in whole, so the server never serves a half-written file.
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".part");
        Files.write(tmp.toPath(), content);
        // The temporary file sits in the same folder, so the atomic move stays within one file
        // system.
        Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        return f;
    }

    public static void delete(String path) throws IOException {
        new File(server(), path).delete();
    }

    /** Request lines seen so far ("METHOD url"). */
    public static List<String> log() throws IOException {
        File f = new File(server(), "requests.log");
        // No log file yet means no request was seen, which is returned as an empty list.
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    public static int count(String part) throws IOException {
        int n = 0;
        for (String line : log()) {
            // Matches the text anywhere in a line, and the log is never cleared here, so counts
            // include requests made by earlier tests.
            if (line.contains(part)) n++;
        }
        return n;
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                // Idling first runs work posted to the main thread, such as listener callbacks,
                // before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return true;
                // The condition is checked at least once, even with a zero timeout.
                if (System.currentTimeMillis() > end) return false;
                // A real sleep gives background threads time between checks.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition or an interrupted sleep fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given time (real time, for requests in flight). */
    public static void settle(long ms) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Never true, so settle always runs for the full time.
                return false;
            }
        }, ms);
    }

    /** Puts a meta-data value in the host app's manifest, as an app's AndroidManifest.xml would. */
    public static void setMetaData(Context context, String key, String value) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // An app with no meta-data has a null Bundle, which is created here on first use.
        if (info.applicationInfo.metaData == null) info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(key, value);
    }

    /** Ends the SDK and drops the process-wide singletons that a new app process would not have. */
    public static void resetSdk() {
        // The SDK is torn down first, then its singletons are nulled, so nothing from the previous
        // test is reused.
        ThinkoEnvironment.tearDown();
        setStatic(AdSdkManager.class, "instance", null);
        setStatic(VolleyManager.class, "requestQueue", null);
        setStatic(VolleyManager.class, "imageLoader", null);
    }

    public static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            // setAccessible lets private fields be written; the null receiver means only static
            // fields can be set.
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
