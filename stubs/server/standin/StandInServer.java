// Stand-in for every server the SDK talks to (ad API, ad pages, OMS, EPG, area, push, HTTPDNS, lib update):
// one small HTTP server, also usable as an HTTP proxy, answering from files in a data folder.
package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Answers GET/HEAD/POST from DATADIR: host (Host header, else the absolute URL's host; no port) and path
 * name the file DATADIR/host/path, an "a=" query value (ad API) names DATADIR/host/path/action, and a
 * "host=" query value (HTTPDNS) names DATADIR/host/path/queriedhost. A file "FILE.delay" holds milliseconds
 * to wait first. A "bytes=START-END" or "bytes=START-" Range gets 206. Push polls
 * (push.service.example/push/CHANNEL/...) wait up to 2 s for DATADIR/push.service.example/push/CHANNEL/message,
 * serve it once and delete it, else 304. /api/package (the licence list) is always refused (403).
 * Every request line is appended, as "METHOD URL", to DATADIR/requests.log.
 * Run: java stubs/server/standin/StandInServer.java PORT DATADIR (port 0 = any free port).
 */
public class StandInServer {
    static final String PUSH_HOST = "push.service.example";
    static final long PUSH_WAIT_MS = 2000;

    private final File dataDir;
    private final File requestLog;
    private final ServerSocket serverSocket;
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(16, 16, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(128));

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.requestLog = new File(this.dataDir, "requests.log");
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        final StandInServer server = new StandInServer(port, dataDir);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java StandInServer.java PORT DATADIR");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("StandInServer on 127.0.0.1:" + server.getPort() + " serving " + server.dataDir);
        Thread.sleep(Long.MAX_VALUE);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            try {
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
            } catch (RejectedExecutionException e) {
                closeQuietly(socket);
            }
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new LinkedHashMap<String, String>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            if (parts.length != 3) {
                respond(out, 400, "Bad Request", "text/plain", "bad request\n".getBytes("UTF-8"), null, false);
                return;
            }
            skipBody(in, headers.get("content-length"));
            serve(out, parts[0].toUpperCase(Locale.ROOT), parts[1], headers);
        } catch (IOException ignored) {
        } finally {
            closeQuietly(socket);
        }
    }

    private void serve(OutputStream out, String method, String target, Map<String, String> headers) throws IOException {
        boolean head = "HEAD".equals(method);
        boolean absolute = !target.startsWith("/");
        String rest = target;
        String urlAuthority = "";
        if (absolute) {
            int scheme = target.indexOf("://");
            rest = scheme < 0 ? "/" : target.substring(scheme + 3);
            int slash = rest.indexOf('/');
            int mark = rest.indexOf('?');
            int end = slash < 0 ? (mark < 0 ? rest.length() : mark) : (mark < 0 ? slash : Math.min(slash, mark));
            urlAuthority = rest.substring(0, end);
            rest = end < rest.length() && rest.charAt(end) == '/' ? rest.substring(end) : "/" + rest.substring(end);
        }
        String authority = headers.containsKey("host") ? headers.get("host") : urlAuthority;
        log(method + " " + (absolute ? target : "http://" + authority + target));
        String host = stripPort(authority).toLowerCase(Locale.ROOT);
        int mark = rest.indexOf('?');
        String path = decode(mark < 0 ? rest : rest.substring(0, mark));
        String query = mark < 0 ? null : rest.substring(mark + 1);
        if (path == null) {
            respond(out, 400, "Bad Request", "text/plain", "bad target\n".getBytes("UTF-8"), null, head);
            return;
        }
        if (path.endsWith("/api/package")) {
            respond(out, 403, "Forbidden", "text/plain", "forbidden\n".getBytes("UTF-8"), null, head);
            return;
        }
        File file = resolve(host, path, queryValue(query, "a"), queryValue(query, "host"));
        if (PUSH_HOST.equals(host) && path.startsWith("/push/")) {
            servePush(out, host, path, head);
            return;
        }
        delay(new File(file.getPath() + ".delay"));
        if (!file.isFile()) {
            notFound(out, head);
            return;
        }
        serveFile(out, file, headers.get("range"), head);
    }

    /** DATADIR/host/path, then each non-empty query value (a=, host=) as one more path part. */
    private File resolve(String host, String path, String... queryValues) {
        for (String value : queryValues) {
            path += value != null && !value.isEmpty() ? "/" + value : "";
        }
        return new File(dataDir, host + path);
    }

    private void servePush(OutputStream out, String host, String path, boolean head) throws IOException {
        String[] segments = path.split("/");
        File message = segments.length > 2 ? resolve(host, "/push/" + segments[2] + "/message") : null;
        long deadline = System.currentTimeMillis() + PUSH_WAIT_MS;
        while (message != null) {
            synchronized (this) {
                if (message.isFile()) {
                    byte[] body = Files.readAllBytes(message.toPath());
                    message.delete();
                    respond(out, 200, "OK", "application/json; charset=UTF-8", body, null, head);
                    return;
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        // An empty poll gets 304 with no body and no Content-Length, even for a GET. Plain HTTP
        // uses 304 only to answer a conditional request.
        respond(out, 304, "Not Modified", null, new byte[0], null, true);
    }

    private void serveFile(OutputStream out, File file, String range, boolean head) throws IOException {
        long length = file.length();
        String type = contentType(file);
        // Only a single range is honoured. A Range that lists several ranges (it contains a comma)
        // gets the whole file with 200, which HTTP allows in place of a multipart answer.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            long start = Long.parseLong(spec.substring(0, dash));
            long end = dash == spec.length() - 1 ? length - 1 : Math.min(length - 1, Long.parseLong(spec.substring(dash + 1)));
            byte[] body = new byte[(int) (end - start + 1)];
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(start);
                raf.readFully(body);
            } finally {
                raf.close();
            }
            respond(out, 206, "Partial Content", type, body, "Content-Range: bytes " + start + "-" + end + "/" + length, head);
            return;
        }
        respond(out, 200, "OK", type, Files.readAllBytes(file.toPath()), null, head);
    }

    private void notFound(OutputStream out, boolean head) throws IOException {
        respond(out, 404, "Not Found", "text/plain", "not found\n".getBytes("UTF-8"), null, head);
    }

    private static void respond(OutputStream out, int code, String reason, String type, byte[] body, String extraHeader,
                                boolean headOnly) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        if (type != null) {
            sb.append("Content-Type: ").append(type).append("\r\n");
        }
        if (code != 304) {
            sb.append("Content-Length: ").append(body.length).append("\r\n");
            sb.append("Accept-Ranges: bytes\r\n");
        }
        if (extraHeader != null) {
            sb.append(extraHeader).append("\r\n");
        }
        // Every answer, files included, carries no-cache and Connection: close. A client must
        // revalidate before reusing a stored copy and cannot keep the connection for a second
        // request, unlike servers that send max-age or allow keep-alive.
        sb.append("Cache-Control: no-cache\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes("ISO-8859-1"));
        if (!headOnly) {
            out.write(body);
        }
        out.flush();
    }

    private static String contentType(File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        if (ext.equals("html")) return "text/html; charset=UTF-8";
        if (ext.equals("png")) return "image/png";
        if (ext.equals("apk")) return "application/vnd.android.package-archive";
        if (ext.equals("so")) return "application/octet-stream";
        // Other answers (.json, API actions, ids, HTTPDNS answers) are text: JSON when they look like it.
        byte[] start = new byte[1];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            int n = raf.read(start);
            return n == 1 && (start[0] == '{' || start[0] == '[') ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8";
        } finally {
            raf.close();
        }
    }

    private static void delay(File delayFile) {
        if (!delayFile.isFile()) {
            return;
        }
        try {
            long ms = Long.parseLong(new String(Files.readAllBytes(delayFile.toPath()), "UTF-8").trim());
            Thread.sleep(Math.max(ms, 0));
        } catch (IOException | NumberFormatException | InterruptedException ignored) {
        }
    }

    private synchronized void log(String requestLine) {
        try {
            OutputStream out = new FileOutputStream(requestLog, true);
            try {
                out.write((requestLine + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static String queryValue(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            // A literal "+" stays a plus here, unlike form-style query decoding, which reads "+"
            // as a space. So a=x+y names the file part "x+y", not "x y".
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    private static String stripPort(String authority) {
        if (authority == null) {
            return "";
        }
        int colon = authority.indexOf(':');
        return colon < 0 ? authority : authority.substring(0, colon);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private static void skipBody(InputStream in, String contentLength) throws IOException {
        long remaining = 0;
        try {
            remaining = contentLength == null ? 0 : Long.parseLong(contentLength.trim());
        } catch (NumberFormatException ignored) {
        }
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    return;
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
