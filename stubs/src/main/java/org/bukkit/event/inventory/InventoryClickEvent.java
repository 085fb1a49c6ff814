// Stand-in for Paper's API, written from ZalviFen's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Carries only the clicker, no slot or item.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity who;

    public InventoryClickEvent(HumanEntity who) {
        this.who = who;
    }

    public HumanEntity getWhoClicked() { return who; }
}
