/*
 * Carries one listed status file as two mutable fields, path and name, both null until set;
 * StatusViewModel fills them.
 */
package app.model;

/**
 * One status file: its path (a file path, or a document URI string inside the granted folder tree)
 * and its file name.
 */
public class StatusItem {
    private String path;
    private String name;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
