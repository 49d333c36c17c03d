/*
 * Sets up one run of the program: a fresh work directory under target, holding the role file and
 * an authorization directory, and an in-memory notebook server on a free local port. Tests add
 * note files with write and call run once. They then inspect the moved files with exists, and the
 * server's notes with stored and paragraphs.
 */
package ru.tinkoff.teleport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.NotebookServer;

/**
 * A work directory under target/, named relative to the working directory as in the program's
 * usage line, and the stand-in server that Teleport.main migrates it into.
 */
class Migration {
    /**
     * Lines have the form from:to. A file without reader_null stops the run, and old_role:new_role
     * is the rename that MigrationTest checks.
     */
    static final String ROLES = "owner_null:admins\nwriter_null:writers\nrunner_null:runners\n"
            + "reader_null:readers\nold_role:new_role\n";

    final NotebookServer server;
    final Path work;

    Migration() throws IOException {
        // Port 0 lets the system pick a free port, which run reads back through getPort.
        server = new NotebookServer(0);
        work = Files.createTempDirectory(Paths.get("target"), "work");
        Files.createDirectories(work.resolve("notebook-authorizations"));
        write("role-association.txt", ROLES);
    }

    Migration write(String path, String content) throws IOException {
        Path file = work.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    boolean exists(String path) {
        return Files.exists(work.resolve(path));
    }

    void run(String... more) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(work.toString(), "http://localhost:" + server.getPort()));
        args.addAll(Arrays.asList(more));
        Teleport.main(args.toArray(new String[0]));
    }

    /** The note that the server holds under this path. */
    NotebookServer.Note stored(String path) {
        // Matches the path field of the JSON last sent to create or update the note. A missing
        // note throws AssertionError, so a bare call works as an assertion.
        return server.notes.values().stream()
                .filter(note -> path.equals(parse(note.json).get("path").getAsString()))
                .findFirst()
                .orElseThrow(() -> new AssertionError("no note " + path + " on the server"));
    }

    List<JsonObject> paragraphs(String path) {
        return stored(path).paragraphs.stream().map(Migration::parse).collect(Collectors.toList());
    }

    static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
