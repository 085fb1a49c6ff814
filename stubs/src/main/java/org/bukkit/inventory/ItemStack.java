// Stand-in for Paper's API, written from ZalviFen's calls: a stack of one material, with optional meta; stacks turn into bytes and back.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    /** Text is kept with its colours in the section-sign form, hex colours included. */
    private static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.builder().hexColors().build();

    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    public boolean hasItemMeta() {
        // Any meta set here counts, even an empty one; Paper treats empty meta as no meta.
        return meta != null;
    }

    /** A copy of the meta: changes show only after setItemMeta. */
    public ItemMeta getItemMeta() {
        // Gives an empty meta even for AIR, where Paper gives null.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Always true here; Paper returns false when the meta cannot apply to the material.
        return true;
    }

    /**
     * The byte layout is this stub's own and does not match the bytes Paper writes.
     */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeBoolean(item != null);
                if (item == null) continue;
                out.writeUTF(item.type.name());
                out.writeInt(item.amount);
                out.writeBoolean(item.meta != null);
                if (item.meta == null) continue;
                writeText(out, item.meta.displayName());
                List<Component> lore = item.meta.lore();
                out.writeInt(lore == null ? -1 : lore.size());
                for (Component line : lore == null ? List.<Component>of() : lore) writeText(out, line);
                out.writeBoolean(item.meta.getEnchantmentGlintOverride());
                Map<NamespacedKey, Object> data = item.meta.getPersistentDataContainer().values();
                out.writeInt(data.size());
                for (Map.Entry<NamespacedKey, Object> entry : data.entrySet()) {
                    out.writeUTF(entry.getKey().toString());
                    if (entry.getValue() instanceof Byte b) {
                        out.writeChar('B');
                        out.writeByte(b);
                    } else {
                        out.writeChar('S');
                        out.writeUTF(String.valueOf(entry.getValue()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (!in.readBoolean()) continue;
                ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                if (in.readBoolean()) {
                    ItemMeta meta = new ItemMeta();
                    meta.displayName(readText(in));
                    int loreSize = in.readInt();
                    if (loreSize >= 0) {
                        List<Component> lore = new ArrayList<>();
                        for (int l = 0; l < loreSize; l++) lore.add(readText(in));
                        meta.lore(lore);
                    }
                    if (in.readBoolean()) meta.setEnchantmentGlintOverride(true);
                    int dataSize = in.readInt();
                    for (int d = 0; d < dataSize; d++) {
                        NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                        Object value = in.readChar() == 'B' ? (Object) in.readByte() : in.readUTF();
                        meta.getPersistentDataContainer().values().put(key, value);
                    }
                    item.setItemMeta(meta);
                }
                items[i] = item;
            }
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not serialised items", e);
        }
    }

    private static void writeText(DataOutputStream out, Component text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) out.writeUTF(TEXT.serialize(text));
    }

    private static Component readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? TEXT.deserialize(in.readUTF()) : null;
    }
}
