/*
 * Migrates notebook files from the work directory to a server in two phases. The load phase runs
 * on one thread and parses each .zpln file into a NoteRequest and its ParagraphRequests, held in
 * Storage. Along the way it merges stored authorization info, maps old roles and shebangs through
 * the association files and rewrites paragraph text; a file that fails goes to defective/load. The
 * persist phase hands each loaded note to a thread pool, which creates it on the server with its
 * paragraphs and cron and moves the file to processed, or to defective/persist after deleting the
 * partial note. main fills the shared static state in a fixed order (arguments, server check,
 * authorization info, role map) before any note is built, while the shebang map loads lazily and
 * may prompt on the console.
 */
package ru.tinkoff.teleport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import ru.tinkoff.teleport.core.NoteDeserializer;
import ru.tinkoff.teleport.core.NoteRequest;
import ru.tinkoff.teleport.core.ParagraphDeserializer;
import ru.tinkoff.teleport.core.ParagraphRequest;
import ru.tinkoff.teleport.core.Storage;

public class Teleport {

    /**
     * These deserializers for both request types are used when reading authorization entries and
     * paragraphs.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(NoteRequest.class, new NoteDeserializer())
            .registerTypeAdapter(ParagraphRequest.class, new ParagraphDeserializer())
            .create();
    /**
     * The shebang for a paragraph with no leading %name when the note has no default interpreter
     * either.
     */
    private static final String DEFAULT_SHEBANG = "empty";

    private static JsonParser jsonParser = new JsonParser();
    // One reader for every prompt, so no answer it has buffered is lost.
    private static Scanner scanner = new Scanner(System.in);
    private static FileSystemManager fsManager;
    private static ZeppelinConnector zConnector;
    private static Storage storage;

    /**
     * Maps a note id to the permissions read from the authorization files; generateNote reuses
     * these objects, so a note keeps its stored owners, writers, runners and readers.
     */
    private static Map<String, NoteRequest> authInfo = new HashMap<>();
    /**
     * Must be loaded before the first note is built, since permission and cron role mapping read
     * it.
     */
    private static Map<String, String> roleAssociation;
    /**
     * Null means the file is read again on the next lookup.
     */
    private static Map<String, String> shebangAssociation;


    private static void initArguments(String[] args) {
        if (args.length < 2) {
            System.out.println("Тot enough arguments count. Example <java -jar home/work_dir http://localhost:8080 disableCron> ");
            throw new IllegalArgumentException();
        }

        String work_dir = args[0];
        int separPos = args[1].lastIndexOf(':');
        String zeppelinUrl = args[1].substring(0, separPos);
        int zeppelinPort = Integer.parseInt(args[1].substring(separPos + 1));
        fsManager = new FileSystemManager(work_dir);
        zConnector = new ZeppelinConnector(zeppelinUrl, zeppelinPort);
        // A third argument "disableCron" makes every cron created later disabled.
        if (args.length > 2 && args[2].equals("disableCron")) {
            zConnector.disableAllCronTask();
        }
    }

    public static void main(String[] args) throws IOException {
        initArguments(args);

        if (!zConnector.zeppelinIsAvailable()) {
            System.err.println("Can't connect to zeppelin");
            return;
        }

        loadAuthorizationInfo();
        // A failure here ends the run before any note is read.
        roleAssociation = fsManager.getRoleAssociationMap();

        List<File> noteFiles = fsManager.getNoteFiles();

        storage = new Storage(noteFiles.size());

        for (File noteFile : noteFiles) {
            try {
                String jsonStr = FileUtils.readFileToString(noteFile, "UTF-8");
                JsonObject json = jsonParser.parse(jsonStr).getAsJsonObject();

                String notePath = fsManager.getNotePath(noteFile);
                NoteRequest note = generateNote(notePath, json);

                int position = 0;
                // A note without a paragraphs array throws here, and the whole file goes to
                // defective/load.
                for (JsonElement element : json.get("paragraphs").getAsJsonArray()) {
                    ParagraphRequest paragraph = generateParagraph(note, element);
                    paragraph.setPosition(position++);
                    parseParagraphText(paragraph);
                    storage.addParagraph(note, paragraph);
                }

                // Added only once all its paragraphs are read: a file moved to defective/load
                // must not be persisted.
                storage.addNote(note);
                storage.increaseLoaded();
                storage.getNoteFiles().put(note, noteFile);
            } catch (Exception e) {
                System.out.println("Can't migrate file " + noteFile.getAbsolutePath());
                e.printStackTrace();
                fsManager.moveNoteToDefectiveLoad(noteFile);
                storage.increaseLoaded();
                storage.increaseLoadFailed();
            }
        }
        storage.printProgress();

        ExecutorService execServ = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // Holds one count per loaded note, released in finally, so await returns once every task
        // has ended, whether it succeeded or failed.
        CountDownLatch cdl = new CountDownLatch(storage.getAllNotes().size());

        for (NoteRequest note : storage.getAllNotes()) {
            execServ.submit(() -> {
                File noteFile = storage.getNoteFiles().get(note);
                try {
                    // A note with no paragraphs is not sent, but its file is still moved to
                    // processed.
                    if (!storage.getParagraphs(note).isEmpty()) {
                        // Creates the note and stores the id the server returns; every later call
                        // for this note puts that id in its URL.
                        zConnector.persistNote(note);
                        for (ParagraphRequest paragraph : storage.getParagraphs(note)) {
                            zConnector.persistParagraph(note.getId(), paragraph);
                        }
                        if (note.getCronExpression() != null && note.getCronExpression().length() > 0) {
                            zConnector.setCron(note.getId(), note.getCronExpression());
                            zConnector.setCronUserAndRoles(note);
                        }
                        zConnector.updateNote(note);
                    } else {
                        System.out.println("Skip persist empty note " + note.getPath());
                    }
                    fsManager.moveNoteToProcessed(noteFile);
                } catch (Exception e) {
                    System.out.println("Failed when try persist note");
                    e.printStackTrace();
                    storage.increasePersistFailed();
                    // The file goes to defective/persist and the note created so far is deleted;
                    // deleteNote only prints if that fails.
                    fsManager.moveNoteToDefectivePersist(noteFile);
                    zConnector.deleteNote(note);
                } finally {
                    cdl.countDown();
                    storage.increasePersist();
                }
            });
        }

        try {
            cdl.await();

            execServ.shutdown();
            // All tasks have ended by now, so this only waits up to five seconds for the threads
            // to stop.
            if (!execServ.awaitTermination(5, TimeUnit.SECONDS)) {
                execServ.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        fsManager.clearNotesDir();
        storage.printProgress();
    }

    /**
     * Rewrites three fixed call patterns in the paragraph text to new names; each pattern is a
     * regular expression applied across the whole text.
     */
    private static void parseParagraphText(ParagraphRequest paragraph) {
        String text = paragraph.getText();

        //user
        text = text.replaceAll("z.getInterpreterContext\\(\\).getAuthenticationInfo\\(\\).getUser\\(\\)", "tf.settings.zeppelin_note_user");

        //noteID
        text = text.replaceAll("z.getInterpreterContext\\(\\).getNoteId\\(\\)", "tf.settings.zeppelin_noteid");

        //Greenplum dataframe loader
        text = text.replaceAll("dfGreenplum\\(", "greenplum_to_df\\(");

        paragraph.setText(text);
    }

    /**
     * Files are applied oldest first, so when two files hold the same note id the newest one's
     * entry wins. Only IOException is caught; invalid JSON or a file without an authInfo object
     * throws out of main.
     */
    private static void loadAuthorizationInfo() {
        fsManager.getAuthorizationFiles()
                .stream()
                .sorted(Comparator.comparingLong(File::lastModified))
                .forEach(f -> {
                    try {
                        JsonElement root = jsonParser.parse(FileUtils.readFileToString(f, "UTF-8"));
                        JsonObject noteList = root.getAsJsonObject().get("authInfo").getAsJsonObject();

                        Type type = new TypeToken<Map<String, NoteRequest>>() {
                        }.getType();
                        Map<String, NoteRequest> thisAuthInfo = gson.fromJson(noteList, type);

                        authInfo.putAll(thisAuthInfo);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Starts from the stored authorization entry for the note id, or else from a new note whose
     * owners are the paragraphs' users. It then maps the roles and fills in path, cron settings
     * and default interpreter from the file.
     */
    private static NoteRequest generateNote(String notePath, JsonObject noteJson) {
        String noteId = noteJson.get("id").getAsString();
        NoteRequest note = authInfo.get(noteId);

        if (note == null) {
            Set<String> owners = getParagraphsOwners(noteJson);
            note = new NoteRequest(owners);
        }

        // Must come before setCronExecutingUserAndRoles, which falls back to the first owner and
        // relies on the owner set no longer being empty.
        fixNotePermissions(note);

        note.setUuid(noteJson.get("id").getAsString());
        note.setPath(fixNotePath(notePath));
        note.setCronExpression(getCronExpression(noteJson));
        setCronExecutingUserAndRoles(note, noteJson);

        //Default interpreter group for notebook without paragraph interpreters
        JsonElement defaultInter = noteJson.get("defaultInterpreterGroup");
        // Set before any paragraph is built, since injectShebang reads it for paragraphs without
        // their own shebang.
        note.setDefaultInterpreter(defaultInter != null ? defaultInter.getAsString() : null);

        return note;
    }

    /**
     * The user comes from config.cronExecutingUser; when that is missing or blank, the first owner
     * in set iteration order is used. The roles are every run of word characters in the JSON text
     * of config.cronExecutingRoles, each mapped through the role association when it has an entry.
     * For example, ["old_r","x"] with old_r:new_r adds new_r and x. They join any roles the note
     * already has, and a missing config adds none.
     */
    private static void setCronExecutingUserAndRoles(NoteRequest note, JsonObject noteJson) {
        String user = null;

        try {
            user = noteJson.get("config").getAsJsonObject().get("cronExecutingUser").getAsString();
        } catch (Exception ignore) {
        }

        if (user == null || user.trim().length() == 0) {
            user = note.getOwners().iterator().next();
        }

        note.setCronExecutingUser(user);

        try {
            String rolesString = noteJson.get("config").getAsJsonObject().get("cronExecutingRoles").toString();
            Matcher matcher = Pattern.compile("\\w+").matcher(rolesString);

            while (matcher.find()) {
                String roleName = rolesString.substring(matcher.start(), matcher.end());
                if (roleAssociation.containsKey(roleName)) {
                    roleName = roleAssociation.get(roleName);
                }
                note.getCronExecutingRoles().add(roleName);
            }
        } catch (Exception ignore) {
            //it's ok, permissions can missing
        }
    }

    /**
     * Returns null when config or its cron member is absent; a cron member that is JSON null makes
     * getAsString throw, which fails the file's load.
     */
    private static String getCronExpression(JsonObject noteJson) {
        JsonElement config = noteJson.get("config");
        JsonElement cron = null;
        if (config != null) {
            cron = config.getAsJsonObject().get("cron");
        }

        if (cron != null) {
            return cron.getAsString();
        } else {
            return null;
        }
    }

    /**
     * Each of the four sets is remapped on its own: roles with an association are collected, then
     * removed, and their new names added, since changing a set while iterating it would throw.
     * Example: owners {alice, old_admin} with old_admin:admin becomes {alice, admin}. A set left
     * empty gets its *_null fallback.
     */
    private static void fixNotePermissions(NoteRequest note) {
        Set<String> rolesToRemove = new HashSet<>(0);
        Set<String> rolesToAdd = new HashSet<>(0);

        Arrays.asList(note.getOwners(), note.getReaders(), note.getRunners(), note.getWriters())
                .forEach(
                        noteRoles -> {
                            // The two scratch sets are shared by all four groups, so they are
                            // emptied for each.
                            rolesToRemove.clear();
                            rolesToAdd.clear();
                            noteRoles.forEach(
                                    oldRole -> {
                                        String newRole = roleAssociation.get(oldRole);
                                        if (newRole != null) {
                                            rolesToAdd.add(newRole);
                                            rolesToRemove.add(oldRole);
                                        }
                                    }
                            );
                            noteRoles.removeAll(rolesToRemove);
                            noteRoles.addAll(rolesToAdd);
                        }
                );

        if (note.getOwners().isEmpty()) note.getOwners().add(roleAssociation.get("owner_null"));
        if (note.getWriters().isEmpty()) note.getWriters().add(roleAssociation.get("writer_null"));
        if (note.getRunners().isEmpty()) note.getRunners().add(roleAssociation.get("runner_null"));
        if (note.getReaders().isEmpty()) note.getReaders().add(roleAssociation.get("reader_null"));
    }

    /**
     * Drops leading spaces and underscores, the last "_suffix" and the .zpln extension from the
     * file name. "/dir/ My_note_X1.zpln" gives "/dir/My_note", since the greedy group keeps every
     * underscore but the last. A name that does not match stays as it is, and an empty result, as
     * from "_X1.zpln", becomes NONAME.
     */
    private static String fixNotePath(String notePath) {
        int slashIndex = notePath.lastIndexOf("/");
        String path = notePath.substring(0, slashIndex + 1);
        String name = notePath.substring(slashIndex + 1);
        Matcher matcher = Pattern.compile("[ _]*([\\S ]*)_(\\w*).zpln").matcher(name);

        if (matcher.matches()) {
            name = matcher.group(1);
        }

        if (name.length() == 0) {
            name = "NONAME";
        }

        return path + name;
    }

    /**
     * Collects the distinct users named on paragraphs; the set may be empty, in which case
     * fixNotePermissions adds the owner fallback.
     */
    private static Set<String> getParagraphsOwners(JsonElement json) {
        Set<String> owners = new HashSet<>(1);

        JsonArray paragraphs = json.getAsJsonObject().get("paragraphs").getAsJsonArray();
        for (JsonElement paragraph : paragraphs) {
            JsonElement userElement = paragraph.getAsJsonObject().get("user");
            if (userElement != null) {
                owners.add(userElement.getAsString());
            }
        }
        return owners;
    }

    private static ParagraphRequest generateParagraph(NoteRequest note, JsonElement paragraphJson) {
        ParagraphRequest paragraph = gson.fromJson(paragraphJson, ParagraphRequest.class);
        injectShebang(paragraph, note);
        return paragraph;
    }

    /**
     * A leading %name of word characters, dots or parentheses is cut from the text, with the
     * spaces and newlines after it, and mapped to its new shebang. For example,
     * "%spark.pyspark\nprint(1)" leaves the text "print(1)" and looks up "spark.pyspark". Without
     * a %name, the note's default interpreter or DEFAULT_SHEBANG is used. The finally step sets
     * python_condition for any text containing tf.gpDataWaiting, overriding the rest.
     */
    private static void injectShebang(ParagraphRequest paragraph, NoteRequest note) {
        try {
            Pattern pattern = Pattern.compile("^\\s*%([\\w\\.\\(\\)]+)[\n ]*([\\s\\S]*)");
            Matcher matcher = pattern.matcher(paragraph.getText());

            if (matcher.matches()) {
                String oldShebang = matcher.group(1);
                paragraph.setText(matcher.group(2));
                paragraph.setShebang(getNewShebang(oldShebang));
            } else {
                String defInterpreter = note.getDefaultInterpreter();
                if (defInterpreter != null && !defInterpreter.isEmpty()) {
                    paragraph.setShebang(defInterpreter);
                } else {
                    paragraph.setShebang(DEFAULT_SHEBANG);
                }
            }
        } finally {
            if (paragraph.getText().contains("tf.gpDataWaiting")) {
                paragraph.setShebang("python_condition");
            }
        }
    }

    /**
     * An unknown shebang is asked for on the console and written to the file, and the cached map
     * is dropped, so the next lookup reads the file again with the new entry included.
     */
    private static String getNewShebang(String oldShebang) {
        if (shebangAssociation == null) {
            shebangAssociation = fsManager.getShebangAssociationMap();
        }

        String shebang = shebangAssociation.get(oldShebang);
        if (shebang == null) {
            String newShebang = requestNewShebangFromUser(oldShebang);
            fsManager.addNewShebangAssociation(oldShebang, newShebang);
            shebangAssociation = null;
            return newShebang;
        } else {
            return shebang;
        }
    }

    /**
     * Progress output is paused while prompting, and an empty line asks again; if input has ended,
     * nextLine throws and the current file's load fails.
     */
    private static String requestNewShebangFromUser(String oldShebang) {
        storage.stopProgress();

        String newShebang;

        do {
            System.out.print("Enter new shebang for '" + oldShebang + "' : ");
            newShebang = scanner.nextLine();
        } while (newShebang == null || newShebang.isEmpty());

        storage.resumeProgress();

        return newShebang;
    }
}
