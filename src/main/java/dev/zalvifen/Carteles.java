/*
 * Turns signs into status displays and join buttons for arenas. A sign is registered when its
 * first line is the tag and its second line names an existing arena. Its position is stored as a
 * world;x;y;z string in that arena's signs and persisted through Arenas.save. Clicking a
 * registered sign joins the arena, and breaking it unregisters it. The four lines come from
 * message templates filled with the arena name, state, player count and capacity. update rewrites
 * only signs in loaded chunks and prunes entries that cannot be parsed or no longer hold a sign;
 * chunk loads schedule that refresh for the affected arenas.
 */
package dev.zalvifen;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Live signs. They are created by writing [zalvifen] on the first line: the second
 * line names the arena. From then on they show the state of the game on their four
 * lines and join the arena when clicked.
 */
final class Carteles implements Listener {

    /**
     * The first line is compared with this tag after trimming and ignoring case.
     */
    private static final String TAG = "[zalvifen]";

    private final ZalviFen plugin;

    Carteles(ZalviFen plugin) {
        this.plugin = plugin;
    }

    /**
     * Block coordinates are floored, so a sign at x -3.2 in world "world" gives "world;-4;…".
     * Storing and lookup both use this method, so the strings must match exactly.
     */
    static String key(Location location) {
        return location.getWorld().getName() + ";" + location.getBlockX() + ";" + location.getBlockY() + ";"
                + location.getBlockZ();
    }

    /**
     * A linear scan over all arenas. If two arenas list the same position, the first in map order
     * wins.
     */
    private Arena arenaOfSign(Block block) {
        String key = key(block.getLocation());
        for (Arena arena : plugin.arenas().all()) {
            if (arena.signs.contains(key)) return arena;
        }
        return null;
    }

    /**
     * ignoreCancelled means that an edit another listener has already blocked is never registered.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignWrite(SignChangeEvent event) {
        Component header = event.line(0);
        String first = header == null ? "" : PlainTextComponentSerializer.plainText().serialize(header);
        if (!first.trim().equalsIgnoreCase(TAG)) return;

        Player player = event.getPlayer();
        if (!player.hasPermission("zalvifen.admin")) {
            // Cancelling stops a player without permission from leaving a sign that carries the
            // tag.
            event.setCancelled(true);
            plugin.mensajes().send(player, "sin-permiso");
            return;
        }
        Component target = event.line(1);
        String name = target == null ? "" : PlainTextComponentSerializer.plainText().serialize(target).trim();
        Arena arena = plugin.arenas().get(name);
        // For an unknown arena the sign keeps its typed text and is not registered; the event is
        // not cancelled.
        if (arena == null) {
            plugin.mensajes().send(player, "arena-no-existe", Map.of("arena", name));
            return;
        }
        String key = key(event.getBlock().getLocation());
        // Rewriting an existing sign adds no duplicate entry, and only a new entry triggers a
        // save.
        if (!arena.signs.contains(key)) {
            arena.signs.add(key);
            plugin.arenas().save();
        }
        Component[] lines = lines(arena);
        // The lines are written on the event itself, so the new sign shows its status at once
        // instead of waiting for update.
        for (int i = 0; i < 4; i++) event.line(i, lines[i]);
        plugin.mensajes().send(player, "cartel-creado", Map.of("arena", arena.name));
    }

    /**
     * There is no ignoreCancelled here, so clicks are handled even when an earlier listener
     * cancelled the event.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(PlayerInteractEvent event) {
        if (event.getClickedBlock() == null) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        // getState(false) checks the block type without taking a state snapshot.
        if (!(event.getClickedBlock().getState(false) instanceof Sign)) return;
        Arena arena = arenaOfSign(event.getClickedBlock());
        if (arena == null) return;

        Player player = event.getPlayer();
        // An administrator who crouches is breaking or editing the sign, not playing.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK && player.isSneaking()
                && player.hasPermission("zalvifen.admin")) {
            return;
        }
        // The click is cancelled for both buttons, so it neither edits nor breaks the sign.
        // Players already in a game are not joined again.
        event.setCancelled(true);
        if (plugin.partidaOf(player.getUniqueId()) == null) {
            plugin.joinArena(player, arena);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Arena arena = arenaOfSign(event.getBlock());
        if (arena == null) return;
        // Only admins can break a registered sign. Anyone else's break is cancelled, and the entry
        // is kept.
        if (!event.getPlayer().hasPermission("zalvifen.admin")) {
            event.setCancelled(true);
            return;
        }
        arena.signs.remove(key(event.getBlock().getLocation()));
        plugin.arenas().save();
        plugin.mensajes().send(event.getPlayer(), "cartel-quitado", Map.of("arena", arena.name));
    }

    /** Refreshes the signs of every arena that has a sign in the loaded chunk. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        String world = chunk.getWorld().getName();
        // A set, so each arena is refreshed at most once per chunk load.
        Set<Arena> toUpdate = new HashSet<>();
        for (Arena arena : plugin.arenas().all()) {
            for (String raw : arena.signs) {
                String[] pos = raw.split(";");
                if (pos.length != 4 || !pos[0].equals(world)) continue;
                try {
                    // The chunk coordinate is the block coordinate shifted right by 4, and the
                    // arithmetic shift floors. For example, x 31 gives chunk 1 and x -1 gives
                    // chunk -1. The y part is not needed.
                    if (Integer.parseInt(pos[1]) >> 4 == chunk.getX()
                            && Integer.parseInt(pos[3]) >> 4 == chunk.getZ()) {
                        toUpdate.add(arena);
                        // One matching sign is enough to queue the arena, so the rest of its signs
                        // are skipped.
                        break;
                    }
                } catch (NumberFormatException ignored) {
                    // A corrupted arenas.yml does not break the rest of the signs.
                }
            }
        }
        if (!toUpdate.isEmpty()) {
            // The refresh is deferred to a scheduler task instead of running inside the load
            // event.
            Bukkit.getScheduler().runTask(plugin, () -> toUpdate.forEach(this::update));
        }
    }

    /** Rewrites every sign of the arena that has its chunk loaded. */
    void update(Arena arena) {
        // The lines are built once and shared by every sign of the arena.
        Component[] lines = lines(arena);
        boolean changed = false;
        for (Iterator<String> iterator = arena.signs.iterator(); iterator.hasNext(); ) {
            String raw = iterator.next();
            String[] pos = raw.split(";");
            if (pos.length != 4) {
                iterator.remove();
                changed = true;
                continue;
            }
            World world = Bukkit.getWorld(pos[0]);
            // An unknown world or an unloaded chunk leaves the entry in place. Only entries that
            // cannot be parsed, or whose block is no longer a sign, are removed.
            if (world == null) continue;
            int x;
            int y;
            int z;
            try {
                x = Integer.parseInt(pos[1]);
                y = Integer.parseInt(pos[2]);
                z = Integer.parseInt(pos[3]);
            } catch (NumberFormatException e) {
                iterator.remove();
                changed = true;
                continue;
            }
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            Block block = world.getBlockAt(x, y, z);
            // getState() here returns a snapshot, so changes only reach the world through
            // sign.update().
            if (!(block.getState() instanceof Sign sign)) {
                iterator.remove();
                changed = true;
                continue;
            }
            SignSide side = sign.getSide(Side.FRONT);
            boolean dirty = false;
            for (int i = 0; i < 4; i++) {
                // Writing only the lines that differ means sign.update() runs only when something
                // changed, which keeps the periodic refresh from rewriting unchanged signs.
                if (!lines[i].equals(side.line(i))) {
                    side.line(i, lines[i]);
                    dirty = true;
                }
            }
            if (dirty) sign.update();
        }
        // One save after the loop covers every entry that was pruned.
        if (changed) plugin.arenas().save();
    }

    /** Refreshes the signs of every arena. */
    void updateAll() {
        for (Arena arena : plugin.arenas().all()) update(arena);
    }

    private Component[] lines(Arena arena) {
        // existingPartida never creates a game, so drawing a sign has no side effects.
        Partida partida = plugin.existingPartida(arena);
        String state;
        // A disabled arena wins over any game state, and no game object counts as waiting with 0
        // players. For example, a game in TERMINANDO shows cartel.estado-en-partida.
        if (!arena.enabled) state = "cartel.estado-desactivada";
        else if (partida == null) state = "cartel.estado-esperando";
        else state = switch (partida.estado()) {
            case ESPERANDO -> "cartel.estado-esperando";
            case CUENTA_ATRAS -> "cartel.estado-empezando";
            case JUGANDO, TERMINANDO -> "cartel.estado-en-partida";
            case RESTAURANDO -> "cartel.estado-restaurando";
        };
        Map<String, String> marks = Map.of(
                "arena", arena.name,
                "estado", plugin.mensajes().raw(state, Map.of()),
                "jugadores", String.valueOf(partida == null ? 0 : partida.playerCount()),
                "max", String.valueOf(arena.maxPlayers(plugin.ajustes())));
        Component[] lines = new Component[4];
        for (int i = 0; i < 4; i++) {
            // Templates cartel.linea1 to cartel.linea4 receive the placeholders arena, estado,
            // jugadores and max.
            lines[i] = plugin.mensajes().get("cartel.linea" + (i + 1), marks);
        }
        return lines;
    }
}
