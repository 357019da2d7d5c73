// Stand-in for the speech SDK's config, speech log and understanding servers, which can't be had here (see the class comment).
package speechservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the three servers the speech SDK talks to, on 127.0.0.1 (connects nowhere):
 * <ul>
 * <li>{@code /config}: the SDK config server (LoginSDK's GetConfigByBundleId). Answers the form post
 * {@code bundleId=...&system=android} with the config its config file (a properties file: bundle id =
 * config JSON, read on each request) holds for that bundle id, AES-128-CBC and Base64 as LoginSDK
 * decrypts it; "noApp" for a bundle id it doesn't know.</li>
 * <li>{@code /log}: the speech log server (the config's LOG_RECORD_URL). Keeps the multipart upload
 * (fields and files) or form post it receives and answers 200.</li>
 * <li>{@code /analysis}: the understanding server (the config's ANALYSIS_URL). Answers the form post
 * {@code text=...&appId=...&sceneId=...} with JSON computed from the text: the text, its words and
 * its character count; an empty body for a text without words.</li>
 * </ul>
 * Every request is kept in {@link #received}. Command line: {@code SpeechServers <port> <config.properties>}.
 */
public class SpeechServers {
    /** One request as the server understood it. */
    public static final class Request {
        public final String path;
        public final String contentType;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();

        Request(String path, String contentType) {
            this.path = path;
            this.contentType = contentType;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File configFile;

    public SpeechServers(int port, File configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", ex -> answer(ex, config(read(ex))));
        server.createContext("/log", ex -> {
            read(ex);
            answer(ex, "ok");
        });
        server.createContext("/analysis", ex -> answer(ex, analyse(read(ex))));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Request> received(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : received) {
            if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    public void stop() {
        server.stop(0);
    }

    private String config(Request r) throws IOException {
        Properties apps = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            apps.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String json = apps.getProperty(String.valueOf(r.fields.get("bundleId")));
        if (json == null) return "noApp";
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("CONFIG_KEY_00000".getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("1269571569321021".getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(c.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String analyse(Request r) {
        String text = r.fields.getOrDefault("text", "");
        StringBuilder words = new StringBuilder();
        for (String w : text.trim().split("[\\s\\p{Punct}，。？！、]+")) {
            if (w.isEmpty()) continue;
            words.append(words.length() == 0 ? "" : ",").append(quote(w));
        }
        if (words.length() == 0) return "";
        return "{\"text\":" + quote(text) + ",\"words\":[" + words + "],\"chars\":" + text.codePointCount(0, text.length())
                + ",\"appId\":" + quote(r.fields.get("appId")) + ",\"sceneId\":" + quote(r.fields.get("sceneId")) + "}";
    }

    private static String quote(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** Reads and keeps the request: form fields, or multipart fields and files. */
    private Request read(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Request r = new Request(ex.getHttpContext().getPath(), type);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        byte[] b = body.toByteArray();
        int at = type.indexOf("boundary=");
        if (type.startsWith("multipart/form-data") && at >= 0) {
            multipart(r, b, ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
        } else {
            for (String pair : new String(b, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.fields.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        received.add(r);
        return r;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private static void multipart(Request r, byte[] b, byte[] boundary) {
        int pos = indexOf(b, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, boundary, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(b, headEnd + 4, next - 2);
            String name = param(head, "name");
            String fileName = param(head, "filename");
            if (fileName != null) {
                r.files.put(name, data);
                r.fileNames.put(name, fileName);
            } else if (name != null) {
                r.fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String param(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 4;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int k = 0; k < what.length; k++) {
                if (b[i + k] != what[k]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: SpeechServers <port> <config.properties>");
            System.exit(2);
        }
        SpeechServers s = new SpeechServers(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("config:   " + s.url("/config"));
        System.out.println("log:      " + s.url("/log"));
        System.out.println("analysis: " + s.url("/analysis"));
    }
}
