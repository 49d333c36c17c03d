package ru.tinkoff.teleport.core;

import java.util.HashSet;
import java.util.Set;

/**
 * Body of the note create and update requests; Gson names its JSON fields after these fields.
 * Equality stays identity, because Storage keys its maps by the note before the server gives it
 * an id.
 */
public class NoteRequest {
    private Long id;
    private String uuid;
    private String path;
    Set<String> owners = new HashSet<>();
    Set<String> readers = new HashSet<>();
    Set<String> writers = new HashSet<>();
    Set<String> runners = new HashSet<>();
    private String cronExpression;
    private String cronExecutingUser;
    private Set<String> cronExecutingRoles = new HashSet<>();
    private String defaultInterpreter;

    /**
     * Used by Gson, so the initializers above also run for notes read from authorization files.
     */
    NoteRequest() {
    }

    public NoteRequest(Set<String> owners) {
        this.owners = owners;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Set<String> getOwners() {
        return owners;
    }

    public Set<String> getReaders() {
        return readers;
    }

    public Set<String> getWriters() {
        return writers;
    }

    public Set<String> getRunners() {
        return runners;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getCronExecutingUser() {
        return cronExecutingUser;
    }

    public void setCronExecutingUser(String cronExecutingUser) {
        this.cronExecutingUser = cronExecutingUser;
    }

    public Set<String> getCronExecutingRoles() {
        return cronExecutingRoles;
    }

    public String getDefaultInterpreter() {
        return defaultInterpreter;
    }

    public void setDefaultInterpreter(String defaultInterpreter) {
        this.defaultInterpreter = defaultInterpreter;
    }
}
