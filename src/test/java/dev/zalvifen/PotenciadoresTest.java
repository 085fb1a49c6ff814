/*
 * Tests each power-up on its own in a game of p1 and p2 in a1. partida builds a server in its own
 * subfolder, sets the spawn chance to 100 with only the chosen type, starts the game, waits for a
 * dropped item and parks both players in a far corner. coger puts a player on the item and runs a
 * tick. hasta runs ticks until a condition holds, failing after 400. nombrado reads the named
 * colour from p2's hotbar and debajo reads the block under a player.
 */
package dev.zalvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: power-ups, one type at a time, taken by p1 in a game of p1 and p2 in a1. */
class PotenciadoresTest {
    @TempDir
    Path carpeta;

    /** The game started with only that power-up, once its item can be picked up. */
    private ServidorDePrueba partida(String carpetaNombre, String tipo) throws IOException {
        // Each call gets its own subfolder, so several games within one test do not share data
        // files.
        ServidorDePrueba s = new ServidorDePrueba(carpeta.resolve(carpetaNombre).toFile());
        s.arenaLista();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(s.datos("config.yml"));
        config.set("potenciadores.probabilidad", 100);
        // With a single entry, the chosen type is the only one that can spawn.
        config.set("potenciadores.tipos", Map.of(tipo, 1));
        config.save(s.datos("config.yml"));
        s.run("bp reload", "connect p1", "connect p2", "cmd p1 /bp join a1", "cmd p2 /bp join a1", "bp start a1");
        // A dropped item in the world shows that the power-up is there to be picked up.
        hasta(s, () -> !s.server.getWorld("world").items().isEmpty());
        // Both wait on the floor's corner farthest from the item, out of its reach.
        Location at = s.server.getWorld("world").items().get(0).getLocation();
        // For example, an item at x 2 and z 7 puts both players at 9.5, 11, 0.5.
        String lejos = (at.getX() < 5 ? 9.5 : 0.5) + " 11 " + (at.getZ() < 5 ? 9.5 : 0.5);
        s.run("tp p1 " + lejos, "tp p2 " + lejos, "wait 10");
        return s;
    }

    /** The player is put on the item and a tick runs. */
    private static String coger(ServidorDePrueba s, String jugador) {
        Location at = s.server.getWorld("world").items().get(0).getLocation();
        // Only x and z come from the item; y 11 stands on the floor.
        return s.run("tp " + jugador + " " + at.getX() + " 11 " + at.getZ(), "wait 1");
    }

    /** Runs ticks until the condition holds and returns what they printed. */
    private static String hasta(ServidorDePrueba s, BooleanSupplier hecho) {
        StringBuilder salida = new StringBuilder();
        // Stops at the first tick where the condition holds; after 400 ticks the assertion fails
        // with the collected output as its message.
        for (int i = 0; i < 400 && !hecho.getAsBoolean(); i++) salida.append(s.run("wait 1"));
        assertTrue(hecho.getAsBoolean(), salida.toString());
        return salida.toString();
    }

    /** The named colour, from p2's hotbar once it is filled at the reveal. */
    private static Material nombrado(ServidorDePrueba s) {
        hasta(s, () -> s.player("p2").getInventory().getItem(1) != null);
        return s.player("p2").getInventory().getItem(1).getType();
    }

    private static Material debajo(ServidorDePrueba s, String jugador) {
        Location at = s.player(jugador).getLocation();
        // Reads the block at floor height y 10 under the player's block x and z.
        return s.server.block(at.getBlockX(), 10, at.getBlockZ()).getType();
    }

    @Test
    void efectosDePocion() throws IOException {
        ServidorDePrueba s = partida("v", "velocidad");
        String salida = coger(s, "p1");
        assertTrue(salida.contains("[p1] [ZalviFen] Power-up: speed!"), salida);
        assertTrue(s.run("screen p1").contains("effects: speed 2"));
        // Picking up the power-up removes its item from the world.
        assertTrue(s.server.getWorld("world").items().isEmpty());

        s = partida("s", "supersalto");
        coger(s, "p1");
        assertTrue(s.run("screen p1").contains("effects: jump_boost 3"));

        s = partida("c", "ceguera");
        salida = coger(s, "p1");
        // Blindness hits the other player, not the one who took it.
        assertTrue(salida.contains("[p2] [ZalviFen] p1 blinded you!"), salida);
        assertTrue(s.run("screen p2").contains("effects: blindness 1"));
        assertFalse(s.run("screen p1").contains("blindness"));
    }

    @Test
    void eliminadoNoRecibeNada() throws IOException {
        ServidorDePrueba s = partida("e", "velocidad");
        // p2 is sent below the floor and falls, so when p2 then steps on the item nothing is
        // given, while p1 can still take it.
        assertTrue(s.run("tp p2 5 1 5", "wait 1").contains("p2 fell!"));
        String salida = coger(s, "p2");
        assertFalse(salida.contains("Power-up"), salida);
        assertFalse(s.run("screen p2").contains("effects: speed"));
        assertTrue(coger(s, "p1").contains("[p1] [ZalviFen] Power-up: speed!"));
    }

    @Test
    void congelarParaALosOtrosUnRato() throws IOException {
        ServidorDePrueba s = partida("f", "congelar");
        assertTrue(coger(s, "p1").contains("[p2] [ZalviFen] p1 froze you!"));
        // Freezing sets the others' movement speed and jump strength to zero; after wait 40 the
        // values 0.10 and 0.42, which p1 keeps throughout, return.
        assertTrue(s.run("screen p2").contains("movement speed 0.00, jump strength 0.00"));
        assertTrue(s.run("screen p1").contains("movement speed 0.10"));
        s.run("wait 40");
        assertTrue(s.run("screen p2").contains("movement speed 0.10, jump strength 0.42"));
    }

    @Test
    void adelantoDaElColorUnSegundoAntes() throws IOException {
        ServidorDePrueba s = partida("a", "adelanto");
        coger(s, "p1");
        // The colour fills p1's slot 0 first, while p2's stays empty; p2's title comes exactly 20
        // ticks later, with none in the next 19 and one on the 20th.
        String salida = hasta(s, () -> s.player("p1").getInventory().getItem(0) != null);
        assertTrue(salida.contains("[p1] title:  | Next colour: "), salida);
        assertEquals(null, s.player("p2").getInventory().getItem(0));
        salida = s.run("wait 19");
        assertFalse(salida.contains("[p2] title: "), salida);
        assertTrue(s.run("wait 1").contains("[p2] title: "));
    }

    @Test
    void bloqueExtraAguantaAlJugador() throws IOException {
        ServidorDePrueba s = partida("b", "bloque-extra");
        coger(s, "p1");
        Material color = nombrado(s);
        List<Integer> otras = new ArrayList<>();
        int misma = 0;
        // Cells 0..99 map to x = i / 10 and z = i % 10; misma keeps the last cell of the named
        // colour, otras all others in order.
        for (int i = 0; i < 100; i++) {
            if (s.server.block(i / 10, 10, i % 10).getType() == color) misma = i;
            else otras.add(i);
        }
        // p1 stands on a wrong colour and p2 on the right one.
        s.run("tp p1 " + (otras.get(0) / 10 + 0.5) + " 11 " + (otras.get(0) % 10 + 0.5),
                "tp p2 " + (misma / 10 + 0.5) + " 11 " + (misma % 10 + 0.5));
        // Waits until the second wrong cell turns to air, meaning the floor was cleared, then 20
        // ticks more.
        String salida = hasta(s, () -> s.server.block(otras.get(1) / 10, 10, otras.get(1) % 10).getType().isAir());
        salida += s.run("wait 20");
        assertTrue(salida.contains("[p1] [ZalviFen] Your extra block held you up."), salida);
        // The extra block under p1 has the named colour and holds p1 at y 11.
        assertEquals(color, debajo(s, "p1"));
        assertEquals(11.0, s.player("p1").getLocation().getY());
    }

    @Test
    void teletransporteLlevaAlColorNombrado() throws IOException {
        ServidorDePrueba s = partida("t", "teletransporte");
        coger(s, "p1");
        // A stone block just off the floor gives p1 somewhere to stand; the teleport then puts p1
        // on a block of the named colour.
        s.run("setblock -3 10 5 STONE", "tp p1 -2.5 11 5.5");
        Material color = nombrado(s);
        assertEquals(color, debajo(s, "p1"));
        assertEquals(11.0, s.player("p1").getLocation().getY());
    }

    @Test
    void repintarPintaAlrededor() throws IOException {
        ServidorDePrueba s = partida("r", "repintar");
        coger(s, "p1");
        Material color = nombrado(s);
        s.run("wait 1");
        Location at = s.player("p1").getLocation();
        // Checks the 3x3 around p1, clipped to the floor's 0..9 range.
        for (int x = Math.max(0, at.getBlockX() - 1); x <= Math.min(9, at.getBlockX() + 1); x++) {
            for (int z = Math.max(0, at.getBlockZ() - 1); z <= Math.min(9, at.getBlockZ() + 1); z++) {
                assertEquals(color, s.server.block(x, 10, z).getType(), x + " " + z);
            }
        }
    }

    @Test
    void empujeMueveAlOtro() throws IOException {
        ServidorDePrueba s = partida("p", "empuje");
        coger(s, "p1");
        ItemStack palo = s.player("p1").getInventory().getItemInMainHand();
        assertEquals(Material.STICK, palo.getType());
        assertTrue(palo.getItemMeta().getEnchantmentGlintOverride());
        Location antes = s.player("p2").getLocation();
        // The hit does no damage but moves p2; the distance is measured flat, with y zeroed on
        // both points, and comes to 1.3.
        assertTrue(s.run("attack p1 p2").contains("attack: cancelled"));
        s.run("wait 1");
        Location despues = s.player("p2").getLocation();
        antes.setY(0);
        despues.setY(0);
        assertEquals(1.3, Math.sqrt(antes.distanceSquared(despues)), 0.01);
        // p2 has no stick, so the hit does no damage.
        assertTrue(s.run("attack p2 p1").contains("attack: no damage"));
    }
}
