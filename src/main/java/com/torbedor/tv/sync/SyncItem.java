/*
 * Value holder with no setters for one manifest change: its type, a file name set only for
 * additions, and the item id; the no-argument constructor leaves type as TYPE_ADD and both strings
 * null.
 */
package com.torbedor.tv.sync;

public class SyncItem {
    public static final int TYPE_ADD = 0;
    public static final int TYPE_REMOVE = 1;

    private int type;
    private String file;
    private String id;

    public SyncItem(int type, String file, String id) {
        super();
        this.type = type;
        this.file = file;
        this.id = id;
    }

    public SyncItem() {
        super();
    }

    public int getType() {
        return type;
    }

    public String getFile() {
        return file;
    }

    public String getId() {
        return id;
    }

}
