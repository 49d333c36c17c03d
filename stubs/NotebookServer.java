package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the notebook server, not the real one: a small working replacement of the REST
 * calls that ZeppelinConnector makes, so that a migration can run here. It keeps the notes in
 * memory and prints every request with the status it answered.
 *
 * Start: java stubs/NotebookServer.java PORT (listens on 127.0.0.1:PORT)
 */
public class NotebookServer {

    /**
     * A note as the server holds it: the JSON of its last create or update, its paragraphs' JSON
     * in the order they came, and the JSON of its cron and cron user calls.
     */
    public static class Note {
        public volatile String json;
        public final List<String> paragraphs = new CopyOnWriteArrayList<>();
        public volatile String cron;
        public volatile String cronUser;
    }

    private static final Pattern NOTE_PATH = Pattern.compile("/api/notebook/(\\d+)(/.*)?");
    private static final Pattern EXPRESSION = Pattern.compile("\"expression\"\\s*:\\s*\"([^\"]*)\"");

    public final Map<Long, Note> notes = new ConcurrentHashMap<>();
    /** "METHOD path status" for every request, in the order they were answered. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong lastId = new AtomicLong();
    private final HttpServer server;

    public NotebookServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        NotebookServer server = new NotebookServer(Integer.parseInt(args[0]));
        System.out.println("Notebook stand-in listening on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        String[] answer = answer(method, path, request);
        int status = Integer.parseInt(answer[0]);
        String response = "{\"status\":\"" + answer[1] + "\",\"message\":\"" + answer[2] + "\""
                + (answer[3] != null ? ",\"body\":" + answer[3] : "") + "}";

        System.out.println(method + " " + path + " " + request + " -> " + status);
        requests.add(method + " " + path + " " + status);

        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Returns status code, status, message and body (null for none).
     */
    private String[] answer(String method, String path, String request) {
        if (path.equals("/api/") && method.equals("GET")) {
            return ok(null);
        }
        if (path.equals("/api/notebook") && method.equals("POST")) {
            long id = lastId.incrementAndGet();
            Note note = new Note();
            note.json = request;
            notes.put(id, note);
            return ok("{\"note_id\":\"" + id + "\"}");
        }

        Matcher matcher = NOTE_PATH.matcher(path);
        if (!matcher.matches()) {
            return notFound(path);
        }
        long id = Long.parseLong(matcher.group(1));
        Note note = notes.get(id);
        if (note == null) {
            return notFound("note " + id);
        }

        String action = method + " " + (matcher.group(2) == null ? "" : matcher.group(2));
        switch (action) {
            case "PUT ":
                note.json = request;
                return ok(null);
            case "POST /paragraph":
                note.paragraphs.add(request);
                return ok(null);
            case "PUT /cron":
                Matcher expression = EXPRESSION.matcher(request);
                int fields = expression.find() ? expression.group(1).trim().split("\\s+").length : 0;
                if (fields < 6 || fields > 7) {
                    return new String[]{"400", "BAD_REQUEST", "wrong cron expression", null};
                }
                note.cron = request;
                return ok(null);
            case "PUT /cron/user":
                note.cronUser = request;
                return ok(null);
            case "GET /delete":
                notes.remove(id);
                return ok(null);
            default:
                return notFound(action);
        }
    }

    private static String[] ok(String body) {
        return new String[]{"200", "OK", "", body};
    }

    private static String[] notFound(String what) {
        return new String[]{"404", "NOT_FOUND", "no " + what, null};
    }
}
