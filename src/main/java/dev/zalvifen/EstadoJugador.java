package dev.zalvifen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Save and restore a player's state around a game — inventory, game mode, health, hunger,
 * potion effects, experience and whether they could fly.
 *
 * <p>The state is saved to disk and only forgotten once it has been given back.</p>
 */
final class EstadoJugador {
    private EstadoJugador() {}

    /**
     * One state file per player at jugadores/<uuid>.yml, so saving again replaces the earlier
     * state.
     */
    private static File file(File carpeta, UUID uuid) {
        return new File(new File(carpeta, "jugadores"), uuid + ".yml");
    }

    /** Returns whether the player has a saved state. */
    static boolean hasSaved(File carpeta, UUID uuid) {
        return file(carpeta, uuid).exists();
    }

    /** Returns the arena stored in {@code uuid}'s saved state, or null if it has none. */
    static String savedArena(File carpeta, UUID uuid) {
        // A missing file loads as an empty configuration, so a player with no saved state gets
        // null here.
        return YamlConfiguration.loadConfiguration(file(carpeta, uuid)).getString("arena");
    }

    /**
     * Saves the player's state to disk, associated to {@code arena}.
     *
     * @return if it was written correctly
     */
    static boolean save(File carpeta, Player jugador, String arena, Logger log) {
        YamlConfiguration save = new YamlConfiguration();
        save.set("arena", arena);
        // The whole contents are saved in one array and given back with setContents on restore.
        ItemStack[] contenido = jugador.getInventory().getContents();
        save.set("inventario",
                Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(contenido)));
        save.set("modo", jugador.getGameMode().name());
        save.set("vida", jugador.getHealth());
        save.set("comida", jugador.getFoodLevel());
        save.set("saturacion", jugador.getSaturation());
        save.set("agotamiento", jugador.getExhaustion());
        save.set("nivel", jugador.getLevel());
        save.set("experiencia", jugador.getExp());
        save.set("experiencia-total", jugador.getTotalExperience());
        // The effects are copied into a list so they are stored as a YAML list, which restore
        // reads back with getList.
        save.set("efectos", new ArrayList<>(jugador.getActivePotionEffects()));
        save.set("puede-volar", jugador.getAllowFlight());
            save.set("volando", jugador.isFlying());
        save.set("ubicacion", jugador.getLocation());
        File fichero = file(carpeta, jugador.getUniqueId());
        // Creates the jugadores folder on the first save; if that fails, the save below reports
        // the IOException.
        fichero.getParentFile().mkdirs();
        try {
            save.save(fichero);
            return true;
        } catch (IOException ex) {
            log.log(Level.SEVERE, "Could not save the state of " + jugador.getName(), ex);
            return false;
        }
    }

    /** Leaves the player clean before starting the game. */
    static void prepare(Player jugador) {
        jugador.getInventory().clear();
        // The cursor item is cleared as well, so nothing held on the cursor is carried into the
        // game.
        jugador.setItemOnCursor(null);
        for (PotionEffect efecto : jugador.getActivePotionEffects()) {
            jugador.removePotionEffect(efecto.getType());
        }
        jugador.setGameMode(GameMode.ADVENTURE);
        jugador.setAllowFlight(false);
        jugador.setFlying(false);
        // Heal and feed before the game.
        AttributeInstance vida = jugador.getAttribute(Attribute.MAX_HEALTH);
        // Without a max health attribute, 20 is used as the maximum.
        jugador.setHealth(vida == null ? 20.0 : vida.getValue());
        jugador.setFoodLevel(20);
        jugador.setSaturation(5f);
        jugador.setExhaustion(0f);
        jugador.setLevel(0);
        jugador.setExp(0f);
        jugador.setFireTicks(0);
        jugador.setFallDistance(0f);
    }

    /**
     * Restores the state saved for {@code jugador} and forgets it.
     *
     * @param destino where to leave the player; if null, the saved location and then the
     *                spawn of the first world are tried
     */
    static void restore(File carpeta, Player jugador, Location destino, Logger log) {
        File ficheroEstado = file(carpeta, jugador.getUniqueId());
        // With no saved state there is nothing to give back, so a second restore after a
        // successful one does nothing.
        if (!ficheroEstado.exists()) {
            return;
        }
        YamlConfiguration save = YamlConfiguration.loadConfiguration(ficheroEstado);
        // Every step up to the teleport is inside this try, and the file is only deleted when all
        // of them complete.
        try {
        jugador.closeInventory();
        jugador.getInventory().clear();
        String inventario = save.getString("inventario");
        if (inventario != null) {
            ItemStack[] contenido = ItemStack.deserializeItemsFromBytes(
                    Base64.getDecoder().decode(inventario));
            jugador.getInventory().setContents(contenido);
        }
        // First clean the potions obtained during the game and then give back those they
        // carried before.
        for (PotionEffect efecto : jugador.getActivePotionEffects()) {
            jugador.removePotionEffect(efecto.getType());
        }
        for (Object objeto : save.getList("efectos", List.of())) {
            if (objeto instanceof PotionEffect efecto) {
                jugador.addPotionEffect(efecto);
            }
        }
        try {
            // A missing mode becomes SURVIVAL, and a name that is not a game mode becomes the
            // server's default mode.
            jugador.setGameMode(GameMode.valueOf(save.getString("modo", "SURVIVAL")));
        } catch (IllegalArgumentException ex) {
            jugador.setGameMode(Bukkit.getDefaultGameMode());
        }
        AttributeInstance maxVida = jugador.getAttribute(Attribute.MAX_HEALTH);
        double maximaVida = maxVida == null ? 20.0 : maxVida.getValue();
        // The saved health is kept between 0.5 and the current maximum, so restoring never kills
        // the player. For example, 30 saved with a maximum of 20 gives 20, and 0 gives 0.5.
        jugador.setHealth(Math.max(0.5, Math.min(maximaVida,
                save.getDouble("vida", maximaVida))));
        jugador.setFoodLevel(save.getInt("comida", 20));
        jugador.setSaturation((float) save.getDouble("saturacion", 5.0));
        jugador.setExhaustion((float) save.getDouble("agotamiento", 0.0));
        jugador.setLevel(save.getInt("nivel", 0));
        // The saved progress is kept within 0..1, the range of the experience bar.
        jugador.setExp((float) Math.max(0, Math.min(1,
                save.getDouble("experiencia", 0.0))));
        jugador.setTotalExperience(save.getInt("experiencia-total", 0));
        jugador.setAllowFlight(save.getBoolean("puede-volar", false));
        // Flying is only restored when flight is allowed.
        jugador.setFlying(jugador.getAllowFlight()
                && save.getBoolean("volando", false));
            jugador.setFallDistance(0f);
            jugador.setFireTicks(0);
        Location ubicacion = destino;
        if (ubicacion == null) {
            try {
                // A saved location that cannot be read counts as no location.
                ubicacion = save.getLocation("ubicacion");
            } catch (IllegalArgumentException ex) {
                ubicacion = null;
            }
        }
        // Falls back to the first world's spawn when there is no destination or its world is not
        // loaded.
        if (ubicacion == null || ubicacion.getWorld() == null) {
            ubicacion = Bukkit.getWorlds().get(0).getSpawnLocation();
        }
            jugador.teleport(ubicacion);
        } catch (RuntimeException ex) {
            // The file is kept so that the saved state is not lost.
            log.log(Level.SEVERE, "Could not give back the state of " + jugador.getName()
                    + "; it stays saved in " + ficheroEstado.getName(), ex);
            return;
        }
        // Deleted only after a full restore. The result is ignored, so a file that cannot be
        // deleted stays and hasSaved keeps reporting it.
        ficheroEstado.delete();
    }
}
