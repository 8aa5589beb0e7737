package com.garretor.droidsounde.database;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A node of a path tree: data is one path segment (folders end in "/"), with the size and the
 * archive position of the entry it stands for.
 */
public class TreeNode<T> implements Iterable<TreeNode<T>> {
    public T data;
    public long filesize;
    public long position;
    public TreeNode<T> parent;
    public List<TreeNode<T>> children = new ArrayList<>();

    public TreeNode(T data, long filesize, long position) {
        this.data = data;
        this.filesize = filesize;
        this.position = position;
    }

    /**
     * The direct child holding data; a new one is added when there is none.
     */
    public TreeNode<T> addChild(T data, long filesize, long position) {
        for (TreeNode<T> child : children) {
            if (child.data.equals(data)) return child;
        }
        TreeNode<T> child = new TreeNode<>(data, filesize, position);
        child.parent = this;
        children.add(child);
        return child;
    }

    /**
     * This node when it holds data, else the direct child that does; null when neither does.
     */
    public TreeNode<T> findTreeNode(T data) {
        if (this.data.equals(data)) return this;
        for (TreeNode<T> child : children) {
            if (child.data.equals(data)) return child;
        }
        return null;
    }

    /**
     * The segments of the ancestors from the top down, e.g. "music/reggae/" for a file in
     * music/reggae/.
     */
    public String getParents() {
        StringBuilder sb = new StringBuilder();
        for (TreeNode<T> p = parent; p != null; p = p.parent) {
            sb.insert(0, p.data);
        }
        return sb.toString();
    }

    /**
     * Walks the subtree in pre-order, starting with this node.
     */
    @Override
    public Iterator<TreeNode<T>> iterator() {
        final Deque<TreeNode<T>> stack = new ArrayDeque<>();
        stack.push(this);
        return new Iterator<TreeNode<T>>() {
            @Override
            public boolean hasNext() {
                return !stack.isEmpty();
            }

            @Override
            public TreeNode<T> next() {
                if (stack.isEmpty()) throw new NoSuchElementException();
                TreeNode<T> node = stack.pop();
                for (int i = node.children.size() - 1; i >= 0; i--) {
                    stack.push(node.children.get(i));
                }
                return node;
            }
        };
    }
}
