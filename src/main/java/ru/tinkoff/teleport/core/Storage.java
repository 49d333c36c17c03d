/*
 * Collects loaded notes and their paragraphs and counts load and persist outcomes. A daemon thread
 * started in the constructor prints a progress line every 2.5 seconds. Counter updates and
 * printing share the instance lock, so each printed line shows consistent counts. The note list
 * and maps are plain collections with no locking. stopProgress and resumeProgress only toggle
 * printing; the thread keeps running.
 */
package ru.tinkoff.teleport.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Storage {
    private int allNoteCount;
    private int loadedNoteCount;
    private int persistNoteCount;
    private int failedLoadNoteCount;
    private int failedPersistNoteCount;
    private List<NoteRequest> notes;
    /**
     * Paragraph lists are keyed by the note object itself, so lookups depend on NoteRequest's
     * equals and hashCode.
     */
    private Map<NoteRequest, List<ParagraphRequest>> paragraphs;
    private Map<NoteRequest, File> noteFiles;
    /**
     * Volatile so the watcher thread sees changes made by stopProgress and resumeProgress from
     * other threads.
     */
    private volatile boolean showProgress;

    public Storage(int allNoteCount) {
        this.allNoteCount = allNoteCount;
        notes = new ArrayList<>();
        paragraphs = new HashMap<>();
        noteFiles = new HashMap<>();
        showProgress = true;

        // The watcher starts before the constructor returns, so a first line with all counts at
        // zero prints at once.
        initProgressWatcher();
    }

    // Daemon thread that prints the progress periodically while it is enabled
    private void initProgressWatcher() {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    if (showProgress) {
                        printProgress();
                    }

                    // While printing is stopped, the thread still wakes every 2.5 seconds and
                    // checks the flag again.
                    Thread.sleep(2_500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        // As a daemon, the infinite loop does not keep the JVM alive after the main work ends.
        t.setDaemon(true);
        t.start();
    }

    public synchronized void printProgress() {
        System.out.printf("Loaded: %6.2f%% (%5d/%5d). Persist: %6.2f%% (%5d/%5d). Failed: %d (load), %d (persist)\n",
            getLoadedNotePercent(), loadedNoteCount, allNoteCount,
            getPersistedNotePercent(), persistNoteCount, notes.size(),
            failedLoadNoteCount,
            failedPersistNoteCount);
    }

    public void addNote(NoteRequest note) {
        notes.add(note);
    }

    public void addParagraph(NoteRequest note, ParagraphRequest paragraph) {
        // The first paragraph for a note gets a fresh list, and put stores it. Later calls reuse
        // the stored list.
        List<ParagraphRequest> noteParagraphs = paragraphs.getOrDefault(note, new ArrayList<>());
        noteParagraphs.add(paragraph);

        paragraphs.put(note, noteParagraphs);
    }

    public List<NoteRequest> getAllNotes() {
        return notes;
    }

    public List<ParagraphRequest> getParagraphs(NoteRequest note) {
        // An unknown note gets an immutable empty list, so callers must not add to the result.
        return paragraphs.getOrDefault(note, Collections.emptyList());
    }

    public Map<NoteRequest, File> getNoteFiles() {
        return noteFiles;
    }

    public synchronized void increaseLoaded() {
        loadedNoteCount++;
    }

    public synchronized void increaseLoadFailed() {
        failedLoadNoteCount++;
    }

    public synchronized void increasePersistFailed() {
        failedPersistNoteCount++;
    }

    public synchronized void increasePersist() {
        persistNoteCount++;
    }

    private double getLoadedNotePercent() {
        // Example: 3 loaded of 12 gives 25.00%. The guard returns 0 before any note loads, even
        // when allNoteCount is 0.
        if (loadedNoteCount == 0) {
            return 0d;
        }

        return (double)loadedNoteCount / allNoteCount * 100d;
    }

    private double getPersistedNotePercent() {
        if (persistNoteCount == 0) {
            return 0d;
        }

        // The denominator is the number of notes added, not allNoteCount. For example, 5 persisted
        // of 20 added gives 25.00%.
        return (double)persistNoteCount / notes.size() * 100d;
    }

    public void stopProgress() {
        showProgress = false;
    }

    public void resumeProgress() {
        showProgress = true;
    }
}
