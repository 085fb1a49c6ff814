// Stand-in for WorldEdit's API, written from ZalviFen's calls: a world known by its name.
package com.sk89q.worldedit.world;

public record World(String getName) {
}
