// Stand-in for WorldEdit's API, written from ZalviFen's calls: a player as WorldEdit knows it.
package com.sk89q.worldedit.entity;

import java.util.UUID;

public record Player(UUID getUniqueId) {
}
