/*
 * Sends requests to the notebook server's REST API. Each call opens a new HttpURLConnection to the
 * base URL plus an endpoint, sends its argument as a JSON body and returns the response's body
 * member. An HTTP error becomes an exception that carries the server's error text. persistNote
 * stores the server-assigned id on the NoteRequest, and the paragraph, cron, update and delete
 * calls put that id in their URLs, so persistNote must run first. The cron enable flag is static
 * and shared by every instance.
 */
package ru.tinkoff.teleport;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ru.tinkoff.teleport.core.NoteRequest;
import ru.tinkoff.teleport.core.ParagraphRequest;

class ZeppelinConnector {

    private final String apiUrl;
    private final JsonParser jsonParser = new JsonParser();
    /**
     * Read by setCron, so disableAllCronTask only affects crons set after it runs.
     */
    private static boolean enableCronByDefault = true;

    ZeppelinConnector(String url, int port) {
        this.apiUrl = url + ":" + port;
    }

    /**
     * Any exception counts as unavailable, including an error status, which makes getInputStream
     * throw.
     */
    boolean zeppelinIsAvailable() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl + "/api/").openConnection();
            conn.setRequestMethod("GET");
            conn.getInputStream().close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    void persistNote(NoteRequest note) throws Exception {
        JsonObject response = callRestMethod("/api/notebook", "POST", note);
        // The server returns the new note id as a string in the "note_id" member of "body".
        long noteId = Long.parseLong(response.get("note_id").getAsString());
        note.setId(noteId);
    }

    void updateNote(NoteRequest note) throws Exception {
        callRestMethod("/api/notebook/" + note.getId(), "PUT", note);
    }

    void persistParagraph(Long noteId, ParagraphRequest paragraph) throws Exception {
        String apiEndpoint = String.format("/api/notebook/%s/paragraph", noteId);
        callRestMethod(apiEndpoint, "POST", paragraph);
    }

    /**
     * Sends {"expression": ..., "enable": flag} for the note.
     */
    void setCron(Long noteId, String cronExpression) throws Exception {
        String apiEndpoint = String.format("/api/notebook/%s/cron", noteId);
        Map<String, Object> paramsMap = new HashMap<>(2);
        paramsMap.put("expression", cronExpression);
        paramsMap.put("enable", enableCronByDefault);
        callRestMethod(apiEndpoint, "PUT", paramsMap);
    }

    /**
     * Sends {"user": ..., "roles": [...]} taken from the note's cron settings.
     */
    void setCronUserAndRoles(NoteRequest note) throws Exception {
        String apiEndpoint = String.format("/api/notebook/%s/cron/user", note.getId());
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("user", note.getCronExecutingUser());
        paramsMap.put("roles", note.getCronExecutingRoles());
        callRestMethod(apiEndpoint, "PUT", paramsMap);
    }

    /**
     * A status of 400 or more makes getInputStream throw IOException, and the error stream's text
     * is then put into the thrown exception. On success the response must be a JSON object; its
     * body member is returned, or null if it has none.
     */
    private JsonObject callRestMethod(String endPoint, String method, Object obj) throws Exception {
        URL url = new URL(apiUrl + endPoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.addRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        try (OutputStream out = conn.getOutputStream()) {
            // JSON bodies are UTF-8, whatever the platform's default charset.
            out.write(new Gson().toJson(obj).getBytes(StandardCharsets.UTF_8));
        }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which leaves the JSON intact.
                sb.append(line);
            }
        } catch (IOException e) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            throw new Exception("Error then commit " + obj.getClass().getSimpleName() + " on server. Message: \n>>>>>\n" + sb.toString() + "\n<<<<<\n");
        }

        JsonObject response = (JsonObject) jsonParser.parse(sb.toString());
        return (JsonObject) response.get("body");
    }

    /**
     * A failure is only printed, so the persist error path can call this without a second
     * exception.
     */
    void deleteNote(NoteRequest note) {
        try {
            String endpoint = String.format("/api/notebook/%s/delete", note.getId());
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl + endpoint).openConnection();
            conn.setRequestMethod("GET");
            conn.getInputStream().close();
        } catch (Exception e) {
            System.out.println("Can't delete note (id:" + note.getId() + ")");
        }
    }

    void disableAllCronTask() {
        enableCronByDefault = false;
    }
}
