// Stand-in for the crash library's log server, which can't be had here (see the class comment).
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the crash library's log server (the address CrashCollector.setServerUrl sets).
 * It takes the uploads of com.iflytek.crashcollect.request.BaseLogRequest: the body is gzip of a
 * multipart body whose first bytes are XORed with "t" (from the query) followed by the body length;
 * the parts (an XML envelope, then JSON) are split by their Content-Length. It keeps the envelopes
 * and the JSON records, and answers in the same encoding with a root holding status and descinfo:
 * status "0" (ParseResult's success) when it decoded and kept the upload, "1" otherwise.
 * Run: java -cp target/test-classes:&lt;android-all jar for org.json&gt; logserver.CrashLogServer PORT
 */
public class CrashLogServer {

    public static final String STATUS_OK = "0";
    public static final String STATUS_FAILED = "1";

    private final HttpServer server;
    private final List<String> envelopes = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> records = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean accepting = true;
    private volatile int refused;

    public CrashLogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/uplog";
    }

    public void stop() {
        server.stop(0);
    }

    /** A server that doesn't accept uploads (as under maintenance) keeps nothing and answers a failure. */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    public int refusedCount() {
        return refused;
    }

    /** The XML envelopes of the uploads kept, in order. */
    public List<String> envelopes() {
        synchronized (envelopes) {
            return new ArrayList<>(envelopes);
        }
    }

    /** The records kept under that JSON key (e.g. "crashlognew", "heartbeatlog"), each with "_upload" = its upload's number. */
    public List<JSONObject> records(String key) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (records) {
            for (JSONObject record : records) {
                if (key.equals(record.optString("_key"))) {
                    list.add(record);
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String t = queryParam(exchange.getRequestURI().getRawQuery(), "t");
        String status = STATUS_FAILED;
        String desc;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            byte[] multipart = gunzip(xor(body, t + body.length));
            if (!accepting) {
                refused++;
                desc = "uploads are not accepted now";
            } else {
                keep(multipart, boundary);
                status = STATUS_OK;
                desc = "ok";
            }
        } catch (Exception e) {
            desc = "bad upload: " + e;
        }
        String xml = "<?xml version='1.0' encoding='utf-8'?><response><status>" + status
                + "</status><descinfo>" + escape(desc) + "</descinfo></response>";
        byte[] answer = gzip(xml.getBytes(StandardCharsets.UTF_8));
        answer = xor(answer, t + answer.length);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Splits the parts: "--BOUNDARY\r\n" headers "\r\n" Content-Length bytes "\r\nBOUNDARY--\r\n". */
    private void keep(byte[] multipart, String boundary) throws Exception {
        String envelope = null;
        List<JSONObject> found = new ArrayList<>();
        int pos = 0;
        while (pos < multipart.length) {
            pos = expect(multipart, pos, "--" + boundary + "\r\n");
            String type = null;
            int length = -1;
            String line;
            while (!(line = readLine(multipart, pos)).isEmpty()) {
                pos += line.length() + 2;
                int colon = line.indexOf(':');
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Type")) {
                    type = value;
                } else if (name.equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(value);
                }
            }
            pos += 2;
            String content = new String(multipart, pos, length, StandardCharsets.UTF_8);
            pos = expect(multipart, pos + length, "\r\n" + boundary + "--\r\n");
            if ("text/xml".equals(type)) {
                envelope = content;
            } else if ("application/json".equals(type)) {
                JSONObject json = new JSONObject(content);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        found.add(array.getJSONObject(i).put("_key", key));
                    }
                }
            }
        }
        if (envelope == null || found.isEmpty()) {
            throw new IllegalArgumentException("no envelope or no records");
        }
        synchronized (records) {
            envelopes.add(envelope);
            for (JSONObject record : found) {
                records.add(record.put("_upload", envelopes.size()));
            }
        }
    }

    private static int expect(byte[] data, int pos, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) {
            if (pos + i >= data.length || data[pos + i] != bytes[i]) {
                throw new IllegalArgumentException("expected " + text.trim() + " at " + pos);
            }
        }
        return pos + bytes.length;
    }

    private static String readLine(byte[] data, int pos) {
        int end = pos;
        while (end + 1 < data.length && !(data[end] == '\r' && data[end + 1] == '\n')) {
            end++;
        }
        return new String(data, pos, end - pos, StandardCharsets.UTF_8);
    }

    /** XORs the first bytes of data with the key's bytes. */
    private static byte[] xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.US_ASCII);
        if (k.length > data.length) {
            throw new IllegalArgumentException("body shorter than its key");
        }
        for (int i = 0; i < k.length; i++) {
            data[i] ^= k[i];
        }
        return data;
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        CrashLogServer server = new CrashLogServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("crash log server at " + server.url());
    }
}
