/*
 * Test harness that copies the server data to a temp directory, starts a local HTTP server on it
 * and routes all plain HTTP there through proxy properties. It then fills in the manifest
 * meta-data and launches ExampleActivity under Robolectric. It pumps the main looper until every
 * result has arrived or 15 seconds pass, prints the channels, the banner, the URLs and the
 * server's request log, and finally tears the activity and the server down.
 */
package com.selnofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnofen.DeviceInfo;
import com.selnofen.VideoUrl;
import com.selnofen.types.DChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Starts the stand-in server on a copy of stubs/server/data, runs ExampleActivity under Robolectric
 * (the host app) and prints what the SDK handed back. Run: mvn -B test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // The server works on a temp copy, so the requests.log read at the end is written there
        // and never into stubs.
        Path data = Files.createTempDirectory("example-data");
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : files.collect(Collectors.toList())) {
                // Files.walk lists a directory before its contents, so each parent exists before
                // its files are copied; the source root itself maps onto data.
                Path target = data.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target); else Files.copy(p, target);
            }
        }
        // Port 0 lets the system pick a free port, and getPort reads back the one chosen.
        StandInServer server = StandInServer.start(0, data.toFile());
        // The standard JVM proxy properties send the SDK's plain HTTP requests to the local server
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        // The app's manifest meta-data: <meta-data android:name="SELNOFEN_APPKEY" android:value="..."/>
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // This must be set before the activity is built, because DeviceInfo.getAppKey and
        // getMarketId read these keys from the package's meta-data.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(DeviceInfo.META_APPKEY, "example-app-key");
        info.applicationInfo.metaData.putString(DeviceInfo.META_MARKETID, "example-market");

        // setup runs the activity through create, start and resume, so onCreate has already sent
        // its requests when this returns.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        long end = System.currentTimeMillis() + 15000;
        // idle runs the callbacks posted to the main looper, and the sleep gives background
        // threads time to answer; after 15 s the loop stops and whatever arrived is printed.
        while (System.currentTimeMillis() < end && !(done(activity))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("== channels");
        if (activity.channels != null) {
            for (DChannel c : activity.channels) {
                System.out.println(c.id + " " + c.name + " | now: " + (c.currentEpg == null ? "-" : c.currentEpg.name)
                        + " | next: " + (c.nextEpg == null ? "-" : c.nextEpg.name));
            }
        }
        System.out.println("== banner");
        View banner = activity.bannerContainer.getChildCount() > 0 ? activity.bannerContainer.getChildAt(0) : null;
        Bitmap image = bannerImage(activity);
        System.out.println("container visible: " + (activity.bannerContainer.getVisibility() == View.VISIBLE)
                + ", banner view: " + (banner == null ? "-" : banner.getClass().getSimpleName())
                + ", image: " + (image == null ? "-" : image.getWidth() + "x" + image.getHeight()));
        System.out.println("== video urls of channel 101");
        if (activity.videoUrls != null) {
            for (VideoUrl u : activity.videoUrls.urls) System.out.println(u.name + " " + u.url);
        }
        System.out.println("== requests the SDK sent");
        // This file is written by the server into the temp data directory, so it must exist by now
        // or readAllLines throws.
        List<String> log = Files.readAllLines(new File(data.toFile(), "requests.log").toPath());
        for (String line : log) System.out.println(line);
        // Destroying the activity runs onDestroy, which releases the ad and tears down the
        // environment before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    private static boolean done(ExampleActivity a) {
        // Waits for all three results: channels with an EPG on the first one, the video URLs and a
        // shown banner bitmap.
        return a.channels != null && a.channels.size() > 0 && a.channels.get(0).currentEpg != null
                && a.videoUrls != null && bannerImage(a) != null;
    }

    /** The banner's image once the SDK has shown it, else null. */
    private static Bitmap bannerImage(ExampleActivity a) {
        // Only the first child of the container is looked at, and only its direct children; a
        // bitmap nested deeper or a non-bitmap drawable gives null.
        if (a.bannerContainer.getChildCount() == 0) return null;
        View banner = a.bannerContainer.getChildAt(0);
        if (!(banner instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) banner;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
            }
        }
        return null;
    }
}
