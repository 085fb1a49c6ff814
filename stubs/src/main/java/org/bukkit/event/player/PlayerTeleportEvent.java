// Stand-in for Paper's API, written from ZalviFen's calls: a player about to be moved.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    /**
     * Paper lists more causes than these, such as portal ones.
     */
    public enum TeleportCause { ENDER_PEARL, COMMAND, PLUGIN, CONSUMABLE_EFFECT, UNKNOWN }

    private final Location from;
    /**
     * Fixed here, while Paper's setTo can change the destination.
     */
    private final Location to;
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public TeleportCause getCause() { return cause; }
}
