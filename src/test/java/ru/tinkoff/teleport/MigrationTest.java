/*
 * Migrates three notes once for the class and checks what reached the server: each note's path and
 * permissions, the order, shebangs and rewritten text of its paragraphs, its cron settings, and
 * where its file was moved. The inputs cover a note with an authorization entry, one without, and
 * one whose name is empty. The tests only read the shared result, so they can run in any order.
 */
package ru.tinkoff.teleport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MigrationTest {

    private static Migration migration;

    @BeforeClass
    public static void migrate() throws Exception {
        // spark.pyspark maps to python, so the first paragraph's shebang is renamed. The second
        // paragraph has none, and the third's md is expected as python_condition, not markdown.
        migration = new Migration()
                .write("shebang-association.json", "{\"spark.pyspark\": \"python\", \"md\": \"markdown\"}")
                // No "runners" and null "writers": both must still get the fallback roles.
                .write("notebook-authorizations/auth.json", """
                        {"authInfo": {"2ABC": {"owners": ["old_role"], "readers": ["r1"], "writers": null}}}""")
                .write("notes/team/a/My note_2ABC.zpln", """
                        {"id": "2ABC", "defaultInterpreterGroup": "spark",
                         "config": {"cron": "0 0 12 * * ?", "cronExecutingRoles": ["old_role", "x-y"]},
                         "paragraphs": [
                          {"id": "p1", "text": "%spark.pyspark\\nprint(z.getInterpreterContext().getNoteId())",
                           "dateCreated": "2020-01-02 03:04:05.678", "user": "bob"},
                          {"id": "p2", "text": "df = dfGreenplum(q)"},
                          {"id": "p3", "text": "%md\\ntf.gpDataWaiting()"}]}""")
                .write("notes/team/b/Other_2XYZ.zpln", """
                        {"id": "2XYZ", "paragraphs": [{"text": "select 1", "user": "carl"},
                                                      {"text": "select 'ünï'", "user": "dave"}]}""")
                .write("notes/_2N.zpln", "{\"id\": \"2N\", \"paragraphs\": [{\"text\": \"x\"}]}");
        migration.run();
    }

    @Test
    public void createsEachNoteWithItsPathAndRenamedOrFallbackPermissions() {
        JsonObject note = Migration.parse(migration.stored("/team/a/My note").json);
        // old_role is renamed to new_role through the role file and readers stay as given. The
        // null writers and the absent runners fall back to the writers and runners roles named by
        // writer_null and runner_null.
        assertEquals(Set.of("new_role"), strings(note.getAsJsonArray("owners")));
        assertEquals(Set.of("r1"), strings(note.getAsJsonArray("readers")));
        assertEquals(Set.of("writers"), strings(note.getAsJsonArray("writers")));
        assertEquals(Set.of("runners"), strings(note.getAsJsonArray("runners")));
        assertEquals("spark", note.get("defaultInterpreter").getAsString());
        // The final update carries the id the server gave.
        assertTrue(note.has("id"));

        JsonObject other = Migration.parse(migration.stored("/team/b/Other").json);
        // Other has no authorization entry, so its owners are the users of its paragraphs and its
        // readers are the reader_null role.
        assertEquals(Set.of("carl", "dave"), strings(other.getAsJsonArray("owners")));
        assertEquals(Set.of("readers"), strings(other.getAsJsonArray("readers")));

        // The file _2N.zpln has nothing before its id, and its note is expected under /NONAME.
        // stored throws if that note is absent.
        migration.stored("/NONAME");
    }

    @Test
    public void sendsParagraphsInFileOrderWithMappedShebangsAndRewrittenCode() {
        List<JsonObject> paragraphs = migration.paragraphs("/team/a/My note");
        assertEquals(3, paragraphs.size());
        // Positions follow file order from 0, and the note-id call and dfGreenplum are rewritten.
        // The paragraph without a shebang takes the note's default interpreter group, spark.
        assertParagraph(paragraphs.get(0), 0, "python", "print(tf.settings.zeppelin_noteid)");
        assertParagraph(paragraphs.get(1), 1, "spark", "df = greenplum_to_df(q)");
        assertParagraph(paragraphs.get(2), 2, "python_condition", "tf.gpDataWaiting()");
        // A dateCreated in the form 2020-01-02 03:04:05.678 becomes a nested created.date object.
        assertEquals(2020, paragraphs.get(0).getAsJsonObject("created").getAsJsonObject("date").get("year").getAsInt());

        // Sent as UTF-8 whatever the default charset.
        assertParagraph(migration.paragraphs("/team/b/Other").get(1), 1, "empty", "select 'ünï'");
    }

    @Test
    public void setsCronAndCronUserWithRenamedRoles() {
        JsonObject cron = Migration.parse(migration.stored("/team/a/My note").cron);
        assertEquals("0 0 12 * * ?", cron.get("expression").getAsString());
        assertTrue(cron.get("enable").getAsBoolean());

        JsonObject cronUser = Migration.parse(migration.stored("/team/a/My note").cronUser);
        assertEquals("new_role", cronUser.get("user").getAsString());
        // Cron roles are renamed like owners, and x-y is split at the hyphen into x and y.
        assertEquals(Set.of("new_role", "x", "y"), strings(cronUser.getAsJsonArray("roles")));

        // A note without a cron config sends no cron call, so the server keeps null.
        assertNull(migration.stored("/team/b/Other").cron);
    }

    @Test
    public void movesFilesToProcessedAndRemovesEmptiedNoteDirectories() {
        assertTrue(migration.exists("processed/team/a/My note_2ABC.zpln"));
        assertTrue(migration.exists("processed/team/b/Other_2XYZ.zpln"));
        assertTrue(migration.exists("processed/_2N.zpln"));
        // The notes root stays, but team is removed once both of its subtrees are emptied.
        assertTrue(migration.exists("notes"));
        assertFalse(migration.exists("notes/team"));
    }

    private static void assertParagraph(JsonObject paragraph, int position, String shebang, String text) {
        assertEquals(position, paragraph.get("position").getAsInt());
        assertEquals(shebang, paragraph.get("shebang").getAsString());
        assertEquals(text, paragraph.get("text").getAsString());
    }

    private static Set<String> strings(JsonArray array) {
        Set<String> strings = new HashSet<>();
        for (JsonElement element : array) {
            strings.add(element.getAsString());
        }
        return strings;
    }
}
