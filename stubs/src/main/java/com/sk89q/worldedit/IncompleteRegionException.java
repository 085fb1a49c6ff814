// Stand-in for WorldEdit's API, written from ZalviFen's calls: thrown when a player has no complete selection.
package com.sk89q.worldedit;

public class IncompleteRegionException extends Exception {
    public IncompleteRegionException() {
        super("Make a region selection first.");
    }
}
