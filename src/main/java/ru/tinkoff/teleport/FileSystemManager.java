/*
 * Keeps the file side of a note migration rooted in one work directory. It finds note files
 * (.zpln) and authorization files (.json), and reads and updates the shebang and role association
 * files. It moves each note into the processed, defective/load or defective/persist tree under the
 * same relative subdirectory it had in notes. All paths are fixed by the constructor, and
 * getNotePath turns a path in any of the four trees back into the relative part that each move
 * appends to its destination root. The two move methods used from worker threads are synchronized
 * on this instance, and clearNotesDir removes the directories that the moves leave empty.
 */
package ru.tinkoff.teleport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

class FileSystemManager {

    /**
     * Each path is absolute, and the four tree roots are also the prefixes getNotePath strips, so
     * a note keeps its relative subdirectory wherever it is moved.
     */
    private final String notesDir;
    private final String processedDir;
    private final String defectiveLoadDir;
    private final String defectivePersistDir;
    private final String authDir;
    private final String shebangMigrationPath;
    private final String roleMigrationPath;
    /**
     * Pretty printing writes the shebang association file with one entry per line.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    FileSystemManager(String workDir) {
        // Absolute, so that the prefixes getNotePath strips match the files' absolute paths.
        workDir = new File(workDir).getAbsolutePath();
        notesDir = workDir + "/notes";
        processedDir = workDir + "/processed";
        defectiveLoadDir = workDir + "/defective/load";
        defectivePersistDir = workDir + "/defective/persist";
        authDir = workDir + "/notebook-authorizations";

        shebangMigrationPath = workDir + "/shebang-association.json";
        roleMigrationPath = workDir + "/role-association.txt";
    }

    /**
     * Any failure is printed and yields an empty map, so every lookup then misses. That covers a
     * missing file, invalid JSON or an empty file, where fromJson gives null and putAll throws.
     */
    Map<String, String> getShebangAssociationMap() {
        Map<String, String> shebangMap = new HashMap<>();
        try {
            String json = FileUtils.readFileToString(new File(shebangMigrationPath), "UTF-8");
            shebangMap.putAll(gson.fromJson(json, shebangMap.getClass()));
        } catch (Exception e) {
            System.out.println("Can't load shebang migration file " + shebangMigrationPath);
        }
        return shebangMap;
    }

    /**
     * Reads, adds and rewrites the whole file, replacing an existing key; if the file could not be
     * read, the rewrite holds only this one entry.
     */
    void addNewShebangAssociation(String oldShebang, String newShebang) {
        try {
            Map<String, String> shebangMigrationMap = getShebangAssociationMap();
            shebangMigrationMap.put(oldShebang, newShebang);
            String json = gson.toJson(shebangMigrationMap);
            FileUtils.write(new File(shebangMigrationPath), json, "UTF-8");
        } catch (IOException e) {
            System.out.println("Can't save shebang association file " + shebangMigrationPath);
            e.printStackTrace();
        }
    }

    /**
     * Each line is "old:new", trimmed on both sides, which also drops a trailing carriage return.
     * Lines without a colon are skipped and only the first two fields count, so "a:b:c" maps a to
     * b, while "a:" throws because split leaves one field. Every failure, including the
     * missing-role check, is printed and rethrown.
     */
    Map<String, String> getRoleAssociationMap() throws IOException {
        try {
            String text = FileUtils.readFileToString(new File(roleMigrationPath), "UTF-8");
            String[] roles = text.split("\n");

            Map<String, String> roleMap = new HashMap<>(roles.length);
            for (String role : roles) {
                if (role.contains(":")) {
                    String[] roleEntry = role.split(":");

                    String oldRole = roleEntry[0].trim();
                    String newRole = roleEntry[1].trim();
                    roleMap.put(oldRole, newRole);
                }
            }

            // These four entries are the fallbacks that fixNotePermissions puts into a note's
            // empty owner, writer, runner and reader sets.
            if (!roleMap.containsKey("owner_null")
                    || !roleMap.containsKey("writer_null")
                    || !roleMap.containsKey("runner_null")
                    || !roleMap.containsKey("reader_null")) {
                throw new RuntimeException("All necessary roles are not defined. (owner_null, writer_null, runner_null, reader_null)");
            }

            return roleMap;
        } catch (Exception e) {
            System.out.println("Can't load role migration file " + roleMigrationPath);
            throw e;
        }
    }

    /**
     * Walks the tree recursively; an unreadable notes directory becomes an unchecked exception,
     * which main does not catch, so the run ends.
     */
    List<File> getNoteFiles() {
        try {
            return Files.walk(Paths.get(notesDir))
                    .map(Path::toFile)
                    .filter(f -> !f.isDirectory())
                    .filter(f -> f.getAbsolutePath().endsWith(".zpln"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            System.out.println("Can't get files in " + notesDir);
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * Unlike getNoteFiles, directories are not filtered out, so only the name suffix decides.
     */
    List<File> getAuthorizationFiles() {
        try {
            return Files.walk(Paths.get(authDir))
                    .map(Path::toFile)
                    .filter(f -> f.getAbsolutePath().endsWith(".json"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            System.out.println("Can't get files in " + authDir);
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * The destination is the processed root plus the note's relative directory, created if absent;
     * a failed move is only printed and leaves the file in notes.
     */
    synchronized void moveNoteToProcessed(File file) {
        try {
            FileUtils.moveFileToDirectory(file, new File(processedDir + getNoteDirPath(file)), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void moveNoteToDefectiveLoad(File file) {
        try {
            FileUtils.moveFileToDirectory(file, new File(defectiveLoadDir + getNoteDirPath(file)), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    synchronized void moveNoteToDefectivePersist(File file) {
        try {
            FileUtils.moveFileToDirectory(file, new File(defectivePersistDir + getNoteDirPath(file)), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the notes root and any loose files in it, and deletes each subdirectory tree that no
     * longer holds a regular file.
     */
    void clearNotesDir() {
        File[] files = new File(notesDir).listFiles();
        if (files == null) return;
        Arrays.asList(files).forEach(this::removeEmptyDir);
    }

    /**
     * Returns true only when it deleted the directory; a regular file returns false, which marks
     * its parents as non-empty. Example: notes/a holding an empty b and x.zpln deletes b but keeps
     * a.
     */
    private boolean removeEmptyDir(File file) {
        try {
            if (!file.isDirectory()) return false;

            File[] children = file.listFiles();
            if (children == null) {
                FileUtils.deleteDirectory(file);
                return true;
            }

            boolean containsAnyFile = false;
            for (File childrenFile : children) {
                // The recursive call runs for every child, so empty siblings are still removed
                // after a file has been found.
                containsAnyFile |= !removeEmptyDir(childrenFile);
            }

            if (containsAnyFile) {
                return false;
            } else {
                FileUtils.deleteDirectory(file);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    String getNotePath(File file) {
        String path = file.getAbsolutePath();
        // Strips whichever tree prefix the absolute path starts with. For workDir "/w",
        // "/w/processed/a/x.zpln" becomes "/a/x.zpln".
        path = path.replaceFirst(notesDir, "");
        path = path.replaceFirst(processedDir, "");
        path = path.replaceFirst(defectiveLoadDir, "");
        path = path.replaceFirst(defectivePersistDir, "");
        return path;
    }

    /**
     * Cuts at the last slash: "/a/x.zpln" gives "/a", and a note lying directly in notes gives "",
     * so it moves into the tree root itself.
     */
    private String getNoteDirPath(File file) {
        String path = getNotePath(file);
        path = path.substring(0, path.lastIndexOf('/'));
        return path;
    }
}
