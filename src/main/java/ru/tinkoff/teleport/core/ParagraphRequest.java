/*
 * Mutable holder for one notebook paragraph. The deserializer fills identity, title, timestamps
 * and config through package-private setters, while text, shebang and position have public setters
 * for callers elsewhere. toString prints every field, with null for those never set.
 */
package ru.tinkoff.teleport.core;

import java.time.LocalDateTime;
import java.util.Map;

public class ParagraphRequest {
    private String uuid;
    private String title;
    private String text;
    /**
     * Shebang and position are not read from JSON, so they stay null until a caller sets them.
     */
    private String shebang;
    private Integer position;
    private LocalDateTime created;
    private LocalDateTime updated;
    /**
     * Holds whatever map the Gson context produced, including nested maps and lists.
     */
    private Map<String, Object> config;

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setShebang(String shebang) {
        this.shebang = shebang;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    void setCreated(LocalDateTime created) {
        this.created = created;
    }

    void setUpdated(LocalDateTime updated) {
        this.updated = updated;
    }

    void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    @Override
    public String toString() {
        // Fields are concatenated unquoted, so a null field appears as the word null.
        return "{" +
            "uuid: " + uuid +
            ", title: " + title +
            ", text: " + text +
            ", shebang: " + shebang +
            ", position: " + position +
            ", created: " + created +
            ", updated: " + updated +
            ", config: " + config +
            "}";
    }
}
