// Stand-in for Paper's API, written from ZalviFen's calls: 36 storage slots (0-8 the hotbar), 4 armour slots and the off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack[] slots = new ItemStack[41];
    private int heldSlot;

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] contents) {
        slots = Arrays.copyOf(contents, 41);
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    /** The held item, or AIR when the held slot is empty. */
    public ItemStack getItemInMainHand() {
        return slots[heldSlot] == null ? new ItemStack(Material.AIR) : slots[heldSlot];
    }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    /** Puts the stack in the first empty storage slot; false when the storage is full. */
    public boolean addItem(ItemStack item) {
        for (int i = 0; i < 36; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                return true;
            }
        }
        return false;
    }
}
