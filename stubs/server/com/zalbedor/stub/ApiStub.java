// Stand-in for the school's web server (its web API), which can't be had. It is not that server:
// it answers each route from a JSON data file (api-data.json beside this class) so the app's
// code can run and tests can see what the app sent. Plain JDK, no other dependency.
//
// Data file: one JSON object, route path -> entry. An entry is either the response itself (a JSON
// value, sent as JSON text; a JSON string is sent as is, e.g. "true" or an HTML page), or a list
// of cases [{"when": {"param": "value", ...}, "response": ...}, ..., {"response": ...}]: the first
// case whose "when" values all equal the request's form/query/multipart parameters answers; a case
// without "when" matches any request. "{base}" in a response is replaced by this server's base URL.
package com.zalbedor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStub {
    /** System property ApiUrl reads its Website_name from; set it to baseUrl() before the app runs. */
    public static final String WEBSITE_PROPERTY = "zalbedor.website";
    /** The shipped data file, relative to the project root. */
    public static final String DATA_FILE = "stubs/server/com/zalbedor/stub/api-data.json";

    private final Map<String, Object> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** One request as the stub received it. */
    public static final class Request {
        public final String method, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(String method, String path) { this.method = method; this.path = path; }

        public String param(String name) { return params.get(name); }

        /** Size in bytes of the uploaded file part of that name, or -1 if none was sent. */
        public int fileSize(String name) { return files.containsKey(name) ? files.get(name).length : -1; }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder(method).append(' ').append(path);
            for (Map.Entry<String, String> e : params.entrySet()) {
                String v = e.getValue().replace("\n", "\\n");
                if (v.length() > 80) v = v.substring(0, 40) + "...(" + v.length() + " chars)";
                sb.append(' ').append(e.getKey()).append('=').append(v);
            }
            for (Map.Entry<String, byte[]> e : files.entrySet())
                sb.append(" file ").append(e.getKey()).append('=').append(fileNames.get(e.getKey()))
                        .append(" (").append(e.getValue().length).append(" bytes)");
            return sb.toString();
        }
    }

    /** Starts with the shipped data: the file at DATA_FILE, else api-data.json from the class path. */
    public static ApiStub start() throws IOException {
        Path file = Paths.get(DATA_FILE);
        if (Files.exists(file)) return start(file);
        try (InputStream in = ApiStub.class.getResourceAsStream("api-data.json")) {
            if (in == null) throw new IOException("no data file: " + file.toAbsolutePath());
            return startWithData(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    public static ApiStub start(Path dataFile) throws IOException {
        return startWithData(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    /** Starts on a free port of the loopback address with the given data (the data file's format). */
    @SuppressWarnings("unchecked")
    public static ApiStub startWithData(String dataJson) throws IOException {
        ApiStub stub = new ApiStub();
        stub.routes.putAll((Map<String, Object>) Json.parse(dataJson));
        InetAddress loopback = InetAddress.getLoopbackAddress(); // 127.0.0.1
        stub.server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        stub.server.createContext("/", stub::handle);
        stub.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        String host = loopback instanceof Inet6Address ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        stub.baseUrl = "http://" + host + ":" + stub.server.getAddress().getPort();
        System.out.println("[api-stub] listening on " + stub.baseUrl);
        return stub;
    }

    /** e.g. http://127.0.0.1:34567 (no trailing slash, like ApiUrl.Website_name). */
    public String baseUrl() { return baseUrl; }

    /**
     * Sets or replaces one route's entry, e.g. route("/ApiUser/Login", "{\"success\":\"false\"}").
     * Text that is not JSON (such as an HTML page) is taken as a plain string response.
     */
    public ApiStub route(String path, String entry) {
        Object value;
        try { value = Json.parse(entry); } catch (RuntimeException notJson) { value = entry; }
        routes.put(path, value);
        return this;
    }

    public List<Request> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** The last request to that path, or null. */
    public Request last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--)
                if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    public void clearRequests() { requests.clear(); }

    private volatile CountDownLatch gate = new CountDownLatch(0);

    /** Keeps answers back (requests are still logged) until release(), e.g. while a screen draws. */
    public ApiStub hold() { gate = new CountDownLatch(1); return this; }

    public void release() { gate.countDown(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            Request req = new Request(ex.getRequestMethod(), path);
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, req);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.ISO_8859_1), req.params);
            requests.add(req);
            gate.await();

            Object response = respond(routes.get(path), req.params);
            int status = 200;
            String contentType = "text/html; charset=utf-8", text;
            if (response == null) {
                status = 404;
                text = "no such route in the stand-in's data: " + path;
            } else if (response instanceof String) {
                text = (String) response;
            } else {
                text = Json.write(response);
                contentType = "application/json; charset=utf-8";
            }
            System.out.println("[api-stub] " + req + " -> " + status);
            byte[] out = text.replace("{base}", baseUrl).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The entry's response: the entry itself, or the first matching case's; null = none. */
    @SuppressWarnings("unchecked")
    private static Object respond(Object entry, Map<String, String> params) {
        if (!isCaseList(entry)) return entry;
        for (Object c : (List<Object>) entry) {
            Map<String, Object> kase = (Map<String, Object>) c;
            Map<String, Object> when = (Map<String, Object>) kase.get("when");
            boolean match = true;
            if (when != null)
                for (Map.Entry<String, Object> w : when.entrySet())
                    match &= String.valueOf(w.getValue()).equals(params.get(w.getKey()));
            if (match) return kase.get("response");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static boolean isCaseList(Object entry) {
        if (!(entry instanceof List) || ((List<Object>) entry).isEmpty()) return false;
        for (Object c : (List<Object>) entry)
            if (!(c instanceof Map) || !((Map<String, Object>) c).containsKey("response")) return false;
        return true;
    }

    /** application/x-www-form-urlencoded or a query string (UTF-8, as Volley sends it). */
    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** multipart/form-data: fields go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String contentType, Request req) {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, data);
                    req.fileNames.put(name, fileName);
                } else {
                    req.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the stand-in on its own: java ... ApiStub [data-file]; prints its base URL. */
    public static void main(String[] args) throws IOException {
        ApiStub stub = args.length > 0 ? start(Paths.get(args[0])) : start();
        System.out.println("[api-stub] start the app with -D" + WEBSITE_PROPERTY + "=" + stub.baseUrl());
    }
}
