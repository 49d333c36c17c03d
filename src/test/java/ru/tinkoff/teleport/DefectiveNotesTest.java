/*
 * Checks where a run puts notes it cannot migrate. Files that fail to read land under
 * defective/load, a note the server refuses goes under defective/persist, and a note with no
 * paragraphs goes to processed. The run happens once for the class, and the tests then read the
 * work tree and the server's request log.
 */
package ru.tinkoff.teleport;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DefectiveNotesTest {

    private static Migration migration;

    @BeforeClass
    public static void migrate() throws Exception {
        // Broken_2BR stops inside its paragraph array. Bad cron_2BC has a three-field cron, and
        // the server answers 400 to any expression that does not have six or seven fields.
        migration = new Migration()
                .write("notes/bad/Broken_2BR.zpln", "{\"id\": \"2BR\", \"paragraphs\": [")
                // Its first paragraph reads, its second has a date in another format.
                .write("notes/bad/Bad date_2BD.zpln", """
                        {"id": "2BD", "paragraphs": [{"text": "a"},
                                                     {"text": "b", "dateCreated": "2020-01-02T03:04:05Z"}]}""")
                .write("notes/bad/Bad cron_2BC.zpln", """
                        {"id": "2BC", "config": {"cron": "0 0 12"}, "paragraphs": [{"text": "a"}]}""")
                .write("notes/empty/Empty_2E.zpln", "{\"id\": \"2E\", \"paragraphs\": []}");
        migration.run();
    }

    @Test
    public void eachFileEndsInItsTreeUnderItsSubdirectory() {
        assertTrue(migration.exists("defective/load/bad/Broken_2BR.zpln"));
        assertTrue(migration.exists("defective/load/bad/Bad date_2BD.zpln"));
        assertTrue(migration.exists("defective/persist/bad/Bad cron_2BC.zpln"));
        assertTrue(migration.exists("processed/empty/Empty_2E.zpln"));
        assertFalse(migration.exists("notes/bad"));
    }

    @Test
    public void onlyTheRefusedNoteIsCreatedAndItIsDeletedAgain() {
        // Server ids count up from 1, so the one note created, Bad cron_2BC, gets id 1. Its
        // refused cron call is followed by its delete.
        assertEquals(1, migration.server.requests.stream().filter("POST /api/notebook 200"::equals).count());
        assertTrue(migration.server.requests.contains("PUT /api/notebook/1/cron 400"));
        assertTrue(migration.server.requests.contains("GET /api/notebook/1/delete 200"));
        assertTrue(migration.server.notes.isEmpty());
    }
}
