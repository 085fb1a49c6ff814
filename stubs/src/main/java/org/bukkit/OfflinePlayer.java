// Stand-in for Paper's API, written from ZalviFen's calls: a player who may be offline.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    /** The online player, or null. */
    Player getPlayer();
}
