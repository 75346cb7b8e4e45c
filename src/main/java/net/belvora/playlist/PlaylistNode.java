/*
 * Defines the single node type behind the playlist tree; a node is either a folder with an ordered
 * child list or a track with URL, author, duration and optional source and cover fields. Gson
 * reads and writes the tree as nested objects, skipping the transient expanded flag. Lookup and
 * the two collectors walk the tree recursively in depth-first pre-order, visiting children in list
 * order.
 */
package net.belvora.playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Узел дерева плейлистов.
 * Может быть папкой (содержит дочерние узлы) или треком (ссылка на файл/URL).
 */
@Environment(EnvType.CLIENT)
public class PlaylistNode {

    @Environment(EnvType.CLIENT)
    public enum NodeType { FOLDER, TRACK }

    private String id;
    private String name;
    private NodeType type;
    /**
     * Track-only data; folders leave these null and the duration 0.
     */
    private String trackUrl;
    private String trackAuthor;
    private long trackDurationMs;
    /**
     * An empty list for new folders and null for tracks; addChild creates it on demand, so readers
     * must allow null.
     */
    private List<PlaylistNode> children;
    private String source;
    private String sourceUrl;
    private String coverArtUrl; // cover art URL

    /** true — папка развёрнута. Не сохраняется в JSON. */
    private transient boolean expanded = false;

    /**
     * Gson also uses this constructor when reading, so the stored id and children overwrite these
     * values, and fields absent from the JSON keep them. The id is the first 8 characters of a
     * random UUID.
     */
    public PlaylistNode() {
        this.id = UUID.randomUUID().toString().substring(0, 8);
        this.children = new ArrayList<>();
    }

    /** Создаёт папку с заданным именем. */
    public static PlaylistNode createFolder(String name) {
        PlaylistNode node = new PlaylistNode();
        node.name = name;
        node.type = NodeType.FOLDER;
        return node;
    }

    /** Создаёт трек с заданным URL и автором. */
    public static PlaylistNode createTrack(String name, String author, String url, long durationMs) {
        PlaylistNode node = new PlaylistNode();
        node.name = name;
        node.type = NodeType.TRACK;
        node.trackUrl = url;
        node.trackAuthor = author;
        node.trackDurationMs = durationMs;
        // Tracks start without a child list, which removeChild and the collectors treat as having
        // no children.
        node.children = null;
        return node;
    }

    // Геттеры и сеттеры
    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public NodeType getType() { return type; }
    public String getTrackUrl() { return trackUrl; }
    public String getTrackAuthor() { return trackAuthor; }
    public long getTrackDurationMs() { return trackDurationMs; }
    public List<PlaylistNode> getChildren() { return children; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    public boolean isFolder() { return type == NodeType.FOLDER; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
    public String getCoverArtUrl() { return coverArtUrl; }
    public void setCoverArtUrl(String coverArtUrl) { this.coverArtUrl = coverArtUrl; }


    /** Добавляет дочерний узел. */
    public void addChild(PlaylistNode child) {
        // Lazily creating the list lets this work on a node that has none, including one read from
        // JSON without children.
        if (children == null) children = new ArrayList<>();
        children.add(child);
    }

    /** Удаляет дочерний узел. */
    public boolean removeChild(PlaylistNode child) {
        // List.remove compares with equals, which this class does not override, so only that same
        // object is removed, and only its first occurrence. A null list gives false.
        return children != null && children.remove(child);
    }

    /** Находит узел по ID в этом поддереве. */
    public PlaylistNode findById(String targetId) {
        // The node itself is checked before its children, so if ids repeat, the first match in
        // pre-order wins.
        if (this.id.equals(targetId)) return this;
        if (children != null) {
            for (PlaylistNode child : children) {
                PlaylistNode found = child.findById(targetId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Рекурсивно обходит дерево и возвращает все треки в DFS-порядке. */
    public List<PlaylistNode> collectTracks() {
        List<PlaylistNode> tracks = new ArrayList<>();
        collectTracksRecursive(tracks);
        return tracks;
    }

    private void collectTracksRecursive(List<PlaylistNode> result) {
        // A track ends the descent even when it has children. A folder with a null list adds
        // nothing.
        if (this.type == NodeType.TRACK) {
            result.add(this);
        } else if (children != null) {
            for (PlaylistNode child : children) {
                child.collectTracksRecursive(result);
            }
        }
    }

    /** Рекурсивно собирает все папки. */
    public List<PlaylistNode> collectFolders() {
        List<PlaylistNode> folders = new ArrayList<>();
        collectFoldersRecursive(folders);
        return folders;
    }

    private void collectFoldersRecursive(List<PlaylistNode> result) {
        // Only folders are descended into. A track and anything beneath it are skipped. For root
        // holding folder A (which holds folder B) and track T, the result is root, A, B.
        if (this.type == NodeType.FOLDER) {
            result.add(this);
            if (children != null) {
                for (PlaylistNode child : children) {
                    child.collectFoldersRecursive(result);
                }
            }
        }
    }
}
