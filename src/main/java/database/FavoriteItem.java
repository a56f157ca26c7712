/*
 * Holds one row read from the favourites table, built only inside this package, and exposes
 * nothing but a combined key.
 */
package database;

/**
 * One saved favourite: a track's name, asset path and list position.
 */
public class FavoriteItem {

    private final String name;
    private final String path;
    private final int    position;

    FavoriteItem(String name, String path, int position) {
        this.name     = name;
        this.path     = path;
        this.position = position;
    }

    /** The key Player compares with name + path + position. */
    public String getKey() {
        // No separator: name "a", path "b.mp3" and position 3 give "ab.mp33".
        return name + path + position;
    }
}
