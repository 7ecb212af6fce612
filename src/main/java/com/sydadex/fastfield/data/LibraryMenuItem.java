package com.sydadex.fastfield.data;

/**
 * One row of the left menu: its fixed id (custom menus from 10), label and count.
 */
public class LibraryMenuItem {
    public int id;
    public String content;
    public long count;

    public LibraryMenuItem(int id, String content, long count) {
        this.id = id;
        this.content = content;
        this.count = count;
    }
}
