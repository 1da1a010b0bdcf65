/*
 * Tests the P2P module under Robolectric, with the local test server started before each test. One
 * test opens channels through FIFO play paths and checks handler events, statistics JSON, play
 * time and closing. The other has the library manager download an updated native library and
 * checks that the next module start maps that copy. Tests run in name order.
 */
package com.lanrorex.p2p.old;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Message;

import com.lanrorex.update.DynamicLibManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
// The JVM links each native method once, to whichever loaded copy of the library it finds: the test
// that loads the updated copy runs last, so every native of the first test links to one copy.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class P2PModuleTest {

    /**
     * Base name of the native library, used to find its bundled .so and as the name the update
     * check asks about.
     */
    private static final String LIB = "libvbyte-v7a";
    private final Application app = RuntimeEnvironment.getApplication();
    private P2PModule module;

    @Before
    public void before() throws Exception {
        server();
    }

    @After
    public void after() {
        // Runs even when an assertion fails mid-test, so a module made by one test is closed
        // before the next starts.
        if (module != null) module.closeModule();
    }

    @Test
    public void opensChannelOnFifoAndAnswersFromLibrary() throws Exception {
        List<Integer> events = new ArrayList<>();
        module = P2PModule.getInstance("app1", "key1", "secret1", app);
        module.setP2PHandler(new P2PHandler() {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        });
        File fifo = new File(app.getFilesDir(), "cctv1");
        assertEquals(fifo.getAbsolutePath(), module.getPlayPath("cctv1"));
        // A named pipe exists but is neither a regular file nor a directory, which marks the play
        // path as a FIFO.
        assertTrue(fifo.exists() && !fifo.isFile() && !fifo.isDirectory());
        assertTrue(waitFor(() -> events.contains(P2PHandler.p2p_ChannelInfoSuccess), 5000));
        assertTrue(module.getStatistics(), module.getStatistics().contains("\"appId\":\"app1\",\"channel\":\"cctv1\",\"mode\":1"));
        assertEquals("1.0.0-standin", P2PModule.getSDKVersion());

        // Mode 2 with start 30 opens a second channel; play time and statistics must then reflect
        // that mode and start.
        assertEquals(new File(app.getFilesDir(), "cctv2").getAbsolutePath(), module.getPlayPath("cctv2", 2, 30));
        assertTrue(module.getCurrentPlayTime() >= 30);
        assertTrue(module.getStatistics().contains("\"mode\":2,\"start\":30"));

        module.closeModule();
        // Closing removes the current channel's FIFO and resets play time to 0; a new getInstance
        // must report the new app id.
        assertFalse(new File(app.getFilesDir(), "cctv2").exists());
        assertEquals(0, module.getCurrentPlayTime());
        module = P2PModule.getInstance("app2", "key2", "secret2", app);
        assertTrue(module.getStatistics().contains("\"appId\":\"app2\""));
    }

    @Test
    public void updatedLibraryIsDownloadedAndLoadedNextStart() throws Exception {
        DynamicLibManager manager = new DynamicLibManager(app);
        assertNull(manager.locate(LIB));
        byte[] so = Files.readAllBytes(new File(System.getProperty("java.library.path").split(File.pathSeparator)[0], LIB + ".so").toPath());
        write("update.service.example/lib/v2.so", so);
        write("update.service.example/lib/update", "{\"version\":\"2.0\",\"url\":\"http://update.service.example/lib/v2.so\"}");

        // The same version as the server's: nothing is downloaded.
        manager.checkUpdate("libother", "2.0", "armeabi-v7a");
        // This check uses the version the server announces, so only the query arrives and locate
        // stays null for libother below.
        assertTrue(waitFor(() -> count("name=libother&version=2.0&abi=armeabi-v7a") == 1, 5000));
        manager.checkUpdate(LIB, "1.0.0-standin", "armeabi-v7a");
        assertTrue(waitFor(() -> manager.locate(LIB) != null, 5000));
        assertTrue(Arrays.equals(so, Files.readAllBytes(new File(manager.locate(LIB)).toPath())));
        assertNull(manager.locate("libother"));

        module = P2PModule.getInstance("app3", "k", "s", app);
        String maps = new String(Files.readAllBytes(new File("/proc/self/maps").toPath()), StandardCharsets.UTF_8);
        // /proc/self/maps lists files mapped into this JVM, so the downloaded path appearing there
        // proves that copy was loaded.
        assertTrue(maps.contains(manager.locate(LIB)));
    }
}
