/*
 * Checks the stops that come before any note is migrated: too few arguments, a server that does
 * not answer, and a role file without reader_null. In the last two cases the note file stays where
 * it was.
 */
package ru.tinkoff.teleport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class StartupChecksTest {

    private static final String NOTE = "{\"id\": \"2A\", \"paragraphs\": [{\"text\": \"x\"}]}";

    @Test
    public void tooFewArgumentsThrowAfterTheUsageLine() {
        // The usage line goes to System.out, so it is captured here, and the old stream is
        // restored even if the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertThrows(IllegalArgumentException.class, () -> Teleport.main(new String[]{"work"}));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Example <java -jar home/work_dir http://localhost:8080"));
    }

    @Test
    public void anUnreachableServerStopsTheRunWithNothingMoved() throws Exception {
        Migration migration = new Migration().write("notes/a/N_2A.zpln", NOTE);
        // Stopping the server before run makes it unreachable. run then returns without throwing
        // and moves nothing.
        migration.server.stop();
        migration.run();

        assertTrue(migration.exists("notes/a/N_2A.zpln"));
        assertFalse(migration.exists("processed"));
    }

    @Test
    public void aRoleFileWithoutOneOfTheNullRolesStopsTheRun() throws Exception {
        Migration migration = new Migration()
                .write("role-association.txt", "owner_null:a\nwriter_null:b\nrunner_null:c\n")
                .write("notes/a/N_2A.zpln", NOTE);

        assertThrows(RuntimeException.class, migration::run);
        assertTrue(migration.exists("notes/a/N_2A.zpln"));
        // The only request is the server check at GET /api/, so the run fails after that check and
        // before any note is posted.
        assertEquals(List.of("GET /api/ 200"), migration.server.requests);
    }
}
