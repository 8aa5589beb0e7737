/*
 * Builds a tree of path segments for the entries of one named archive, counts the entries added,
 * and looks tree positions up by path.
 */
package com.garretor.droidsounde.database;

public class FileNodes {
    private TreeNode<String> root;
    public int filecount;
    public String archive_name;
    public FileNodes fileNode;

    public FileNodes(String arc_name) {
        this.archive_name = arc_name;
        this.root = new TreeNode<String>("", 0L, -1L);
        this.filecount = 0;
    }

    public void addItem(String path, long filesize, long offset) {
        // The lookbehind splits after each slash and keeps it on the segment, so "a/b/c.mod" gives
        // "a/", "b/" and "c.mod". Every segment is passed the same entry size and offset.
        String[] path_segments = path.split("(?<=/)");
        TreeNode<String> position = root.findTreeNode("");
        for (String seg : path_segments) {
            position = position.addChild(seg, filesize, offset);
        }
        // Counts calls, so adding the same path twice counts it twice.
        filecount++;
    }

    /**
     * Walks the same slash-kept segments that addItem used, one findTreeNode step per segment.
     */
    public TreeNode<String> getPosition(String path) {
        String[] path_segments = path.split("(?<=/)");
        TreeNode<String> root1 = root.findTreeNode("");
        TreeNode<String> position = root1;
        for (String seg : path_segments)
            position = position.findTreeNode(seg);
        return position;
    }
}
