/*
 * Plugin entry point that builds the shared services and routes players into games. onEnable loads
 * settings and messages, creates the keys that mark special items, loads arenas and statistics,
 * and registers the command and listeners. Work that needs worlds is deferred to the first
 * scheduled tick: floor recovery, the economy hook, restoring saved players and the first sign
 * refresh. Signs then refresh every 200 ticks. Games live in one map keyed by lower-cased arena
 * name and are created on demand, while a second map records each player UUID's game through track
 * and untrack. onDisable stops every game and then saves statistics.
 */
package dev.zalvifen;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ZalviFen minigame plugin.
 */
public final class ZalviFen extends JavaPlugin {

    private final Ajustes ajustes = new Ajustes();
    private final Mensajes mensajes = new Mensajes(this);
    /**
     * These stay null until onEnable assigns them, and their accessors return null before that.
     */
    private Arenas arenas;
    private Estadisticas estadisticas;
    private Carteles carteles;
    private Economia economia;

    /** NamespacedKey = identifier used to mark special items so we can tell them apart from normal ones. */
    private NamespacedKey powerupKey;
    /** Lets us know which power-up an item is. */
    private NamespacedKey powerupIdKey;
    private NamespacedKey leaveItemKey;
    /** Keys for the freeze and push power-ups. */
    private NamespacedKey freezeKey;
    private NamespacedKey pushKey;

    /**
     * Keys are lower-cased names, matching Arenas, so case variants of a name share one game.
     */
    private final Map<String, Partida> partidas = new HashMap<>();
    /**
     * partidaOf reads this map, and joinArena and sign clicks use it to refuse a second join.
     */
    private final Map<UUID, Partida> tracked = new HashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // When update returns true, the file is reloaded from disk before settings are read from
        // it.
        if (ActualizarConfig.update(this)) reloadConfig();
        ajustes.load(getConfig(), getLogger());
        mensajes.load(ajustes.language);

        powerupKey = new NamespacedKey(this, "potenciador");
        powerupIdKey = new NamespacedKey(this, "potenciador-id");
        leaveItemKey = new NamespacedKey(this, "salir");
        freezeKey = new NamespacedKey(this, "congelado");
        pushKey = new NamespacedKey(this, "empuje");

        arenas = new Arenas(this);
        // Arenas must be loaded before listeners fire and before the deferred recoverFloors looks
        // them up by name.
        arenas.load();
        estadisticas = new Estadisticas(getDataFolder(), getLogger());
        estadisticas.load();
        carteles = new Carteles(this);

        Comandos executor = new Comandos(this);
        PluginCommand command = getCommand("zalvifen");
        // getCommand returns null when the command is not declared, and the plugin then runs
        // without it.
        if (command != null) {
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        getServer().getPluginManager().registerEvents(new Protecciones(this), this);
        getServer().getPluginManager().registerEvents(carteles, this);

        // Everything that uses blocks or the world waits until the server is fully
        // enabled: at this moment plugins and worlds can still not be loaded.
        getServer().getScheduler().runTask(this, () -> {
            arenas.recoverFloors();
            hookEconomy();

            // If the server went down with someone in the arena, restore what the
            // automatic backup still held.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (EstadoJugador.hasSaved(getDataFolder(), player.getUniqueId())) restoreSaved(player);
            }
            carteles.updateAll();
            getLogger().info(arenas.all().size() + " arena(s) loaded.");
        });
        // The first periodic refresh comes after 200 ticks and repeats every 200 ticks; update
        // only touches signs in loaded chunks.
        getServer().getScheduler().runTaskTimer(this, () -> carteles.updateAll(), 200L, 200L);
    }

    @Override
    public void onDisable() {
        for (Partida partida : partidas.values()) {
            partida.stop(true);
        }
        // The null check covers a disable that follows an enable which failed before statistics
        // were created.
        if (estadisticas != null) estadisticas.save();
    }

    private void hookEconomy() {
        // Resetting to null first means a failed hook leaves money off; reward and formatMoney
        // both check for null.
        economia = null;
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().info("Vault is not installed: games will not give money.");
            return;
        }
        economia = Economia.hook();
        if (economia == null) getLogger().warning("Vault has no economy plugin: games will not give money.");
    }

    /**
     * Reloads the configuration and messages. Arenas are only reloaded when no arena
     * is busy: reloading arenas under a running game would corrupt it.
     */
    void reloadAll(CommandSender responder) {
        ActualizarConfig.update(this);
        reloadConfig();
        ajustes.load(getConfig(), getLogger());
        mensajes.load(ajustes.language);

        boolean busy = partidas.values().stream()
                .anyMatch(p -> p.playerCount() > 0 || p.estado() != Partida.Estado.ESPERANDO);
        if (busy) {
            mensajes.send(responder, "recargado-sin-arenas");
        } else {
            // Clearing the map drops idle games so they are rebuilt on demand around the reloaded
            // Arena objects, instead of holding the old ones.
            partidas.clear();
            arenas.load();
            mensajes.send(responder, "recargado");
        }
        // Signs are refreshed on both paths, because messages and settings were reloaded either
        // way.
        carteles.updateAll();
    }

    // --- Accessors ---

    Ajustes ajustes() { return ajustes; }
    Mensajes mensajes() { return mensajes; }
    Arenas arenas() { return arenas; }
    Estadisticas estadisticas() { return estadisticas; }
    Carteles carteles() { return carteles; }
    NamespacedKey powerupKey() { return powerupKey; }
    NamespacedKey powerupIdKey() { return powerupIdKey; }
    NamespacedKey freezeKey() { return freezeKey; }
    NamespacedKey pushKey() { return pushKey; }

    void giveLeaveItem(Player player) {
        if (!ajustes.leaveItemEnabled) return;
        ItemStack item = new ItemStack(ajustes.leaveItemMaterial);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mensajes.get("objeto-salir-nombre"));
        meta.lore(mensajes.list("objeto-salir-descripcion", Map.of()));
        // isLeaveItem checks only this marker, not the material or name, so a renamed copy still
        // counts.
        meta.getPersistentDataContainer().set(leaveItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        // The item overwrites whatever is already in the configured slot.
        player.getInventory().setItem(ajustes.leaveItemSlot, item);
    }

    boolean isLeaveItem(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(leaveItemKey, PersistentDataType.BYTE);
    }

    /** Slot reserved for the exit item, or -1 when the item is disabled. */
    int leaveItemSlot() {
        return ajustes.leaveItemEnabled ? ajustes.leaveItemSlot : -1;
    }

    void removeLeaveItems(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        // Every slot from getContents is scanned, so marked items moved away from the reserved
        // slot are removed too.
        for (int i = 0; i < contents.length; i++) {
            if (isLeaveItem(contents[i])) player.getInventory().setItem(i, null);
        }
    }

    Partida partida(Arena arena) {
        // The game is created and cached on first request; existingPartida only reads.
        return partidas.computeIfAbsent(arena.name.toLowerCase(Locale.ROOT), k -> new Partida(this, arena));
    }

    Partida existingPartida(Arena arena) {
        return partidas.get(arena.name.toLowerCase(Locale.ROOT));
    }

    void forgetPartida(Arena arena) {
        partidas.remove(arena.name.toLowerCase(Locale.ROOT));
    }

    Partida partidaOf(UUID uuid) {
        return tracked.get(uuid);
    }

    void track(UUID uuid, Partida partida) {
        tracked.put(uuid, partida);
    }

    void untrack(UUID uuid) {
        tracked.remove(uuid);
    }

    /** Checks whether a block is part of any active floor. */
    boolean isActiveFloor(Block block) {
        for (Partida partida : partidas.values()) {
            // Floors of games still waiting are not protected; only games past that state count.
            if (partida.estado() == Partida.Estado.ESPERANDO) continue;
            if (partida.arena.isFloorBlock(block)) return true;
        }
        return false;
    }

    /** Joins a player to an arena. */
    void joinArena(Player player, Arena arena) {
        Map<String, String> marcadores = Map.of("arena", arena.name);
        if (!player.hasPermission("zalvifen.play")) {
            mensajes.send(player, "sin-permiso");
            return;
        }
        if (partidaOf(player.getUniqueId()) != null) {
            mensajes.send(player, "ya-en-partida");
            return;
        }
        // A player who left without having their inventory restored gets it back instead.
        if (EstadoJugador.hasSaved(getDataFolder(), player.getUniqueId())) {
            restoreSaved(player);
            return;
        }
        if (!arena.enabled) {
            mensajes.send(player, "arena-desactivada-jugador", marcadores);
            return;
        }
        if (arena.missing(mensajes) != null) {
            mensajes.send(player, "arena-sin-configurar", marcadores);
            return;
        }
        // This creates and caches a game if none exists, even when a later check refuses the join.
        Partida partida = partida(arena);
        if (partida.isActive() || partida.estado() == Partida.Estado.RESTAURANDO) {
            mensajes.send(player, "arena-en-partida", marcadores);
            return;
        }
        if (!partida.canJoin()) {
            mensajes.send(player, "arena-llena-jugador", marcadores);
            return;
        }
        if (partida.join(player)) {
            mensajes.send(player, "has-entrado", marcadores);
        }
    }

    /** Restores the state saved for a player. */
    void restoreSaved(Player player) {
        // If the saved arena name is unknown or deleted, get returns null and a null exit is
        // passed on.
        Arena arena = arenas.get(EstadoJugador.savedArena(getDataFolder(), player.getUniqueId()));
        EstadoJugador.restore(getDataFolder(), player, arena == null ? null : arena.exit, getLogger());
        mensajes.send(player, "recuperado");
    }

    /** Gives money to a winner and runs the reward commands. */
    void reward(OfflinePlayer winner, double money, List<String> commands, String winnerName) {
        // Money is paid only with an economy and a positive amount. Reward commands run from the
        // console with {player} replaced by winnerName, even when there is no economy.
        if (economia != null && money > 0) economia.give(winner, money);
        for (String command : commands) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", winnerName));
        }
    }

    String formatMoney(double amount) {
        // Without an economy, 12.5 is formatted as "12.50"; Locale.ROOT keeps the decimal point a
        // dot.
        return economia != null ? economia.format(amount) : String.format(Locale.ROOT, "%.2f", amount);
    }

    void sound(Player player, String key, float pitch) {
        String name = ajustes.sound(key);
        // A missing or blank sound name in the settings means no sound is played.
        if (name == null || name.isBlank()) return;
        playKey(player, name, 1f, pitch);
    }

    void playKey(Player player, String key, float volume, float pitch) {
        try {
            // The name is lower-cased before Key.key parses it, and the sound plays in the RECORD
            // category.
            player.playSound(Sound.sound(Key.key(key.toLowerCase(Locale.ROOT)), Sound.Source.RECORD, volume, pitch));
        } catch (InvalidKeyException ignored) {
            // A mistyped name in the configuration does not break the game.
        }
    }
}
