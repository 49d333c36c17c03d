/*
 * Runs a migration with the extra disableCron argument and expects the note's cron call to keep
 * its expression but carry enable false.
 */
package ru.tinkoff.teleport;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class DisableCronTest {

    @Test
    public void disableCronSetsTheCronDisabled() throws Exception {
        Migration migration = new Migration().write("notes/Cron_2C.zpln", """
                {"id": "2C", "config": {"cron": "0 0 * * * ?"}, "paragraphs": [{"text": "x"}]}""");
        migration.run("disableCron");

        // stored finds the note by its path, so Cron_2C.zpln is expected as /Cron.
        JsonObject cron = Migration.parse(migration.stored("/Cron").cron);
        assertEquals("0 0 * * * ?", cron.get("expression").getAsString());
        assertFalse(cron.get("enable").getAsBoolean());
    }
}
