/*
 * Checks what happens to a shebang that is missing from the association file. It must be asked for
 * on the console, and an empty answer asks again. The answer must then serve every later paragraph
 * with the same shebang and be added to the saved file.
 */
package ru.tinkoff.teleport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ShebangPromptTest {

    @Test
    public void asksForAnUnknownShebangUntilAnsweredAndSavesTheAnswer() throws Exception {
        Migration migration = new Migration()
                .write("shebang-association.json", "{\"md\": \"markdown\"}")
                .write("notes/Ask_2Q.zpln", """
                        {"id": "2Q", "paragraphs": [{"text": "%spark.sql\\nselect 1"},
                                                    {"text": "%spark.sql select 2"}]}""");
        // An empty answer first; the second paragraph must not ask again, there is no more input.
        System.setIn(new ConsoleInput("\nsql\n"));
        migration.run();

        List<JsonObject> paragraphs = migration.paragraphs("/Ask");
        assertEquals("sql", paragraphs.get(0).get("shebang").getAsString());
        assertEquals("sql", paragraphs.get(1).get("shebang").getAsString());
        String saved = new String(Files.readAllBytes(migration.work.resolve("shebang-association.json")));
        assertEquals(Migration.parse("{\"md\": \"markdown\", \"spark.sql\": \"sql\"}"), Migration.parse(saved));
    }

    /**
     * Hands out one typed line a read, as a console does.
     */
    private static class ConsoleInput extends ByteArrayInputStream {
        ConsoleInput(String typed) {
            super(typed.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Copies bytes up to and including the first newline, so "\nsql\n" is handed out as 1
         * byte, then 4, then -1. A single read therefore never returns both typed lines at once.
         */
        @Override
        public synchronized int read(byte[] b, int off, int len) {
            int n = 0;
            int c = 0;
            while (n < len && c != '\n' && (c = read()) != -1) {
                b[off + n++] = (byte) c;
            }
            return n == 0 ? -1 : n;
        }

        /**
         * Always 0, so no bytes are reported as ready ahead of a read.
         */
        @Override
        public synchronized int available() {
            return 0;
        }
    }
}
