/*
 * Protects players who belong to a Partida, as reported by plugin.partidaOf, by cancelling damage,
 * hunger, block edits, inventory moves, drops, pickups, interactions, pearl teleports and most
 * commands. The same lookup routes tagged power-up pickups to Partida.pickUpPowerup and pushes
 * between two players of one Partida to Partida.tryPush. A confirmed teleport far from the arena
 * makes the player leave on the next tick, quitting makes them leave at once, and on join any
 * saved state is restored a few ticks later.
 */
package dev.zalvifen;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;

final class Protecciones implements Listener {

    private final ZalviFen plugin;

    Protecciones(ZalviFen plugin) {
        this.plugin = plugin;
    }

    /**
     * Takes Object so entities, inventory clickers and projectile shooters can all be passed;
     * anything that is not a Player, including a null shooter, counts as outside.
     */
    private boolean inArena(Object remitente) {
        return remitente instanceof Player player && plugin.partidaOf(player.getUniqueId()) != null;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent e) {
        if (inArena(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreAttack(PrePlayerAttackEntityEvent e) {
        // Both players must map to the very same Partida instance (identity, not equality); when
        // tryPush accepts, the vanilla attack is cancelled, otherwise it goes on but onDamage
        // still removes the damage.
        if (!(e.getAttacked() instanceof Player objetivo)) return;
        Partida partida = plugin.partidaOf(e.getPlayer().getUniqueId());
        if (partida != null && partida == plugin.partidaOf(objetivo.getUniqueId())) {
            if (partida.tryPush(e.getPlayer(), objetivo)) e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAttack(EntityDamageByEntityEvent e) {
        Object origen = e.getDamager();
        // A projectile is charged to its shooter, so an arena player's arrow cannot hurt outsiders
        // either; a non-player or missing shooter counts as outside.
        if (origen instanceof Projectile proyectil) {
            origen = proyectil.getShooter();
        }
        if (inArena(origen) || inArena(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onHunger(FoodLevelChangeEvent e) {
        if (inArena(e.getEntity())) {
            e.setCancelled(true);
            // Refilling to 20 keeps the bar full even if the player joined hungry.
            e.getEntity().setFoodLevel(20);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBreak(BlockBreakEvent e) {
        // Active floor blocks are guarded even against players outside every Partida.
        if (inArena(e.getPlayer()) || plugin.isActiveFloor(e.getBlock())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlace(BlockPlaceEvent e) {
        if (inArena(e.getPlayer()) || plugin.isActiveFloor(e.getBlock())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(PlayerDropItemEvent e) {
        if (inArena(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPickup(EntityPickupItemEvent e) {
        Item item = e.getItem();
        // Power-up items carry the name of the arena they belong to
        String powerupArena = item.getItemStack().hasItemMeta()
                ? item.getItemStack().getItemMeta().getPersistentDataContainer()
                        .get(plugin.powerupKey(), PersistentDataType.STRING)
                : null;
        // Tagged items are never picked up the vanilla way, by players or mobs. Only a living
        // player whose arena name matches case-insensitively gets the power-up: an item tagged
        // "Desierto" goes to a player in arena "desierto", while players in another arena and
        // those failing isAlive leave it on the ground.
        if (powerupArena != null) {
            e.setCancelled(true);
            if (e.getEntity() instanceof Player jugador) {
                Partida partida = plugin.partidaOf(jugador.getUniqueId());
                if (partida != null && partida.arena.name.equalsIgnoreCase(powerupArena)
                        && partida.isAlive(jugador.getUniqueId())) {
                    partida.pickUpPowerup(jugador, item);
                }
            }
            return;
        }
        if (inArena(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent e) {
        if (inArena(e.getWhoClicked())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent e) {
        if (inArena(e.getWhoClicked())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        if (inArena(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent e) {
        Player jugador = e.getPlayer();
        // Checked before the arena test, so the leave item never acts as a normal item, even
        // outside a Partida.
        if (plugin.isLeaveItem(e.getItem())) {
            e.setCancelled(true);
            // The event can fire once per hand; only a main-hand right click acts, left clicks do
            // nothing.
            if (e.getHand() != EquipmentSlot.HAND || !e.getAction().isRightClick()) return;
            if (inArena(jugador)) jugador.performCommand("bp leave");
            else plugin.removeLeaveItems(jugador);
            return;
        }
        if (inArena(jugador)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        if (inArena(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPearl(PlayerTeleportEvent e) {
        if (inArena(e.getPlayer())
                && (e.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                || e.getCause() == PlayerTeleportEvent.TeleportCause.CONSUMABLE_EFFECT)) {
            e.setCancelled(true);
        }
    }

    /**
     * MONITOR with ignoreCancelled sees only teleports that other listeners let through, and the
     * leave is put off to the next tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleportAway(PlayerTeleportEvent e) {
        Player jugador = e.getPlayer();
        Partida partida = plugin.partidaOf(jugador.getUniqueId());
        if (partida == null || !farFromArena(partida.arena, e.getTo())) return;

        // The destination is copied and reapplied after leave so the player still ends where the
        // teleport was heading.
        Location destino = e.getTo().clone();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player may have quit or moved to another Partida before the task runs.
            if (!jugador.isOnline() || plugin.partidaOf(jugador.getUniqueId()) != partida) return;
            partida.leave(jugador, true);
            plugin.mensajes().send(jugador, "has-salido", Map.of("arena", partida.arena.name));
            jugador.teleport(destino);
        });
    }

    private static boolean farFromArena(Arena arena, Location destino) {
        // Counts as away only when far from lobby, spawn and spectator alike; an unset point
        // counts as far, a null destination never does.
        return destino != null
                && far(arena.lobby, destino)
                && far(arena.spawn, destino)
                && far(arena.spectator, destino);
    }

    // More than 150 blocks away (squared distance), or in another world
    private static boolean far(Location punto, Location destino) {
        if (punto == null || punto.getWorld() == null || destino.getWorld() == null) return true;
        if (!punto.getWorld().equals(destino.getWorld())) return true;
        // Comparing squares avoids a square root: a destination 100 blocks off gives 10000, not
        // far; 151 blocks gives 22801, far.
        return punto.distanceSquared(destino) > 22500;
    }

    /**
     * LOWEST so the command is blocked before later listeners act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player jugador = e.getPlayer();
        if (!inArena(jugador) || jugador.hasPermission("zalvifen.bypass.comandos")) return;
        // "/Minecraft:TP x" becomes "minecraft:tp", then "tp" once the prefix is stripped; a bare
        // "/" yields an empty label, blocked unless listed.
        String etiqueta = e.getMessage().substring(1).split(" ")[0].toLowerCase(Locale.ROOT);
        // Strip a "namespace:" prefix
        int cola = etiqueta.indexOf(':');
        if (cola >= 0) etiqueta = etiqueta.substring(cola + 1);
        // The plugin's own commands stay open so a player can always leave.
        if (etiqueta.equals("bp") || etiqueta.equals("zalvifen")
                || plugin.ajustes().allowedCommands.contains(etiqueta)) return;
        e.setCancelled(true);
        plugin.mensajes().send(jugador, "comando-bloqueado");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Partida partida = plugin.partidaOf(e.getPlayer().getUniqueId());
        // Quitting uses leave with false, unlike the teleport case above.
        if (partida != null) partida.leave(e.getPlayer(), false);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player jugador = e.getPlayer();
        if (EstadoJugador.hasSaved(plugin.getDataFolder(), jugador.getUniqueId())) {
            // Runs 5 ticks later and restores only if the player is still online and not already
            // in a Partida.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (jugador.isOnline() && plugin.partidaOf(jugador.getUniqueId()) == null) {
                    plugin.restoreSaved(jugador);
                }
            }, 5L);
        }
    }

}
