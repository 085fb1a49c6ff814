// Stand-in for Paper's API, written from ZalviFen's calls: an item's name, lore, glint and data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Boolean glintOverride;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public void setEnchantmentGlintOverride(Boolean glint) { glintOverride = glint; }
    /**
     * An unset override reads as false here, whereas Paper requires checking
     * hasEnchantmentGlintOverride first.
     */
    public boolean getEnchantmentGlintOverride() { return Boolean.TRUE.equals(glintOverride); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore();
        copy.glintOverride = glintOverride;
        copy.data.values().putAll(data.values());
        return copy;
    }
}
