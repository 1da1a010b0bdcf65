/*
 * Static helpers that turn HTTP response headers into cache metadata: an absolute expiry time for
 * a cache entry, epoch times from RFC 1123 dates, and the body's charset.
 */
package com.selnofen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility methods for parsing HTTP headers.
 */
public class HttpHeaderParser {

    /**
     * Extracts a {@link Cache.Entry} from a {@link NetworkResponse}: the entry lives as long as
     * Cache-Control max-age, or else Expires (relative to Date) allow. Null for no-cache/no-store.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        // Both values are 0 when the header is absent or unparsable, and the ttl branches below
        // treat 0 as unknown.
        long serverDate = parseDateAsEpoch(headers.get("Date"));
        long serverExpires = parseDateAsEpoch(headers.get("Expires"));
        String cacheControl = headers.get("Cache-Control");
        long maxAge = 0;

        if (cacheControl != null) {
            // A no-cache or no-store token ends parsing with null wherever it appears; with
            // several max-age tokens, the last one counts.
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // 8 is the length of "max-age=", so "max-age=60" gives 60 seconds.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException e) {
                        maxAge = 0;
                    }
                }
            }
        }

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = headers;
        if (cacheControl != null) {
            // ttl is an absolute epoch time in ms: max-age 60 gives now + 60,000. A Cache-Control
            // header without max-age gives ttl = now, and Cache-Control always wins over Expires.
            entry.ttl = now + maxAge * 1000;
        } else if (serverExpires > 0) {
            // Expires is relative to the server's clock; without a Date header, ours is used.
            entry.ttl = now + (serverExpires - (serverDate > 0 ? serverDate : now));
        }
        // Expires example: Date 1,000,000 and Expires 1,300,000 give ttl = now + 300,000, so a
        // skewed server clock does not shift the lifetime.
        return entry;
    }

    /** Parses date in RFC1123 format, and returns its value as epoch, or 0 if it can't. */
    public static long parseDateAsEpoch(String dateStr) {
        if (dateStr == null) {
            return 0;
        }
        // A new formatter is made per call because SimpleDateFormat keeps parse state and cannot
        // be shared across threads. Locale.US keeps day and month names English whatever the
        // device locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(dateStr).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Returns the charset specified in the Content-Type of this header, or UTF-8 (the JSON
     * default) if none can be found.
     */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            String[] params = contentType.split(";");
            // Starts at 1 because the first part is the media type. "text/html;
            // charset="ISO-8859-1"" yields ISO-8859-1. A part containing more than one '=' is
            // skipped.
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }
}
