/*
 * Runs under Robolectric so that android.util.Base64 works on the JVM. It checks both getVideoUrl
 * forms. The two-argument form must drop the port and old query and add t, r and a k that can be
 * recomputed. The one-argument form must undo Base64 over bytes XORed with a fixed 8-byte IV.
 */
package com.selnofen.videourlencryption;

import static org.junit.Assert.*;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoUrlEncryptionTest {

    @Test
    public void signsUrlWithTimestampThreeHoursAheadAndRandom() {
        // Seconds, read before the call. With now = 1000, t may be 11800 to 11805, and the 5 s
        // allows for the call's duration.
        long now = System.currentTimeMillis() / 1000;
        String url = VideoUrlEncryption.getInstance().getVideoUrl("http://cdn.example:8080/live/ch1/index.m3u8?old=1", "secret");
        // k must be exactly 16 lowercase hex digits, and no port or old query may remain.
        Matcher m = Pattern.compile("http://cdn\\.example/live/ch1/index\\.m3u8\\?t=([0-9a-f]+)&r=([0-9]+)&k=([0-9a-f]{16})").matcher(url);
        assertTrue(url, m.matches());
        long t = Long.parseLong(m.group(1), 16);
        assertTrue(t >= now + 3 * 3600 && t <= now + 3 * 3600 + 5);
        long r = Long.parseLong(m.group(2));
        assertTrue(r >= 100000 && r < 1000000);
        // The stand-in library signs key, path, timestamp, random with FNV-1a 64.
        long h = 0xcbf29ce484222325L;
        // Only the path is hashed, not the host, with t as hex text and r as decimal text, exactly
        // as they appear in the URL.
        for (byte b : ("secret/live/ch1/index.m3u8" + m.group(1) + m.group(2)).getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        // %016x keeps leading zeros, so a hash with small top digits still matches the 16-digit k.
        assertEquals(String.format("%016x", h), m.group(3));
    }

    @Test
    public void decryptsBase64WithBuiltInIv() {
        byte[] iv = {0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        byte[] plain = "http://cdn.example/vod/movie.mp4".getBytes(StandardCharsets.UTF_8);
        byte[] enc = new byte[plain.length];
        // Byte 8 reuses iv[0]. Base64.DEFAULT ends the text with a line break, so decoding must
        // accept one.
        for (int i = 0; i < plain.length; i++) enc[i] = (byte) (plain[i] ^ iv[i % iv.length]);
        assertEquals("http://cdn.example/vod/movie.mp4",
                VideoUrlEncryption.getInstance().getVideoUrl(Base64.encodeToString(enc, Base64.DEFAULT)));
    }
}
