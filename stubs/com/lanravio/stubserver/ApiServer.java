/*
 * Stand-in for the app's web API server (stubs/): the real server can't be had here, so this small
 * HTTP server on loopback answers the app's calls from its own state in memory. Start it with
 *   java -cp target/classes:<gson jar> com.lanravio.stubserver.ApiServer [port]
 * and point the app at it with -Dkmeter.api.host=http://127.0.0.1:<port> (see APICalling).
 */
package com.lanravio.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves POST /Kmeter_api/&lt;call&gt; (form-url-encoded, or multipart for the picture upload), GET
 * /uploads/... (profile pictures, exercise logos under /uploads/exercise/), GET /pages/... (terms and
 * privacy) and GET /verify?token=... (the link of a verification mail). Mail goes to the outbox.
 */
public final class ApiServer {

    /**
     * A mail the server sent: kept in the outbox and printed.
     */
    public record Mail(String to, String subject, String body) {
    }

    private final List<Mail> outbox = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final ApiCalls calls;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String seed = new String(resource("seed.json"), UTF_8).replace("{host}", host());
        calls = new ApiCalls(this, JsonParser.parseString(seed).getAsJsonObject());
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts a server on 127.0.0.1 at port, or at a free port for 0.
     */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /**
     * The value for kmeter.api.host, such as http://127.0.0.1:8089.
     */
    public String host() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Every mail sent so far, oldest first.
     */
    public List<Mail> outbox() {
        return outbox;
    }

    /**
     * Deactivates the account with this e-mail address, as the admin would; false if there is none.
     */
    public boolean deactivate(String email) {
        synchronized (calls) {
            return calls.deactivate(email);
        }
    }

    public void stop() {
        http.stop(0);
    }

    void mail(String to, String subject, String body) {
        outbox.add(new Mail(to, subject, body));
        System.out.println("=== mail to " + to + ": " + subject + "\n" + body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (calls) {
                if (exchange.getRequestMethod().equals("POST") && path.startsWith("/Kmeter_api/")) {
                    Map<String, String> fields = new HashMap<>();
                    Map<String, byte[]> files = new HashMap<>();
                    parse(exchange.getRequestHeaders().getFirst("Content-Type"), body, fields, files);
                    String name = path.substring("/Kmeter_api/".length());
                    JsonObject reply = calls.call(name, fields, files);
                    if (reply != null) {
                        System.out.println(name + " -> " + reply.get("status") + " " + reply.get("msg"));
                        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
                        return;
                    }
                } else if (path.equals("/verify")) {
                    String query = String.valueOf(exchange.getRequestURI().getQuery());
                    boolean verified = calls.verify(query.replaceFirst("^token=", ""));
                    send(exchange, verified ? 200 : 404, "text/html; charset=utf-8", (verified
                            ? "<p>Your e-mail address is verified. You can log in now.</p>"
                            : "<p>This link is not valid (any more).</p>").getBytes(UTF_8));
                    return;
                } else if (calls.file(path) != null) {
                    String type = path.endsWith(".png") ? "image/png" : path.matches(".*\\.jpe?g")
                            ? "image/jpeg" : path.startsWith("/pages/") ? "text/html; charset=utf-8" : "application/octet-stream";
                    send(exchange, 200, type, calls.file(path));
                    return;
                }
            }
            send(exchange, 404, "application/json", "{\"status\":0,\"msg\":\"Not found\"}".getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", "{\"status\":0,\"msg\":\"Server error\"}".getBytes(UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
    }

    /**
     * Reads a form-url-encoded or multipart body into fields; a multipart file part puts its file
     * name into fields and its bytes into files.
     */
    private static void parse(String type, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            // ISO-8859-1 maps each byte to one char, so the parts cut back to their bytes exactly.
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                byte[] data = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(ISO_8859_1);
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                fields.put(name, fileName == null ? new String(data, UTF_8) : fileName);
                if (fileName != null) {
                    files.put(name, data);
                }
            }
        } else {
            for (String pair : new String(body, UTF_8).split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, split), UTF_8), URLDecoder.decode(pair.substring(split + 1), UTF_8));
                }
            }
        }
    }

    private static String attribute(String head, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Reads a data file of the stand-in from stubs/ below the working directory, else from the
     * class path.
     */
    static byte[] resource(String name) throws IOException {
        Path file = Path.of("stubs/com/lanravio/stubserver", name);
        if (Files.isRegularFile(file)) {
            return Files.readAllBytes(file);
        }
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(name + " (neither in ./" + file + " nor on the class path)");
            }
            return in.readAllBytes();
        }
    }

    /**
     * Starts the server at the port given as first argument (default 8089) and keeps it running.
     */
    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Web API stand-in on " + server.host() + " (run the app with -Dkmeter.api.host="
                + server.host() + ")");
    }
}
