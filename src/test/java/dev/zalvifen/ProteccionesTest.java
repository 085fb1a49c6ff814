/*
 * Checks on a test server driven by console lines that the a1 game shields and restricts its
 * players but not outsiders. Damage, hunger, item moves, block changes and ender-pearl teleports
 * are cancelled only for players in the game, and commands other than /bp are refused. Walking far
 * off or quitting leaves the game, and the arena floor cannot be changed while a game runs. The
 * barrier in hotbar slot 8 makes its holder leave on a right click. Most tests start from
 * enLaSala, which puts p1 and p2 in the lobby and keeps p3 outside as the control.
 */
package dev.zalvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 23 and 24: protections and the leave item. */
class ProteccionesTest {
    /**
     * JUnit gives each test method a fresh folder, so arena data saved by one test never reaches
     * the next.
     */
    @TempDir
    Path carpeta;

    /** p1 and p2 in the lobby of a1, p3 on the server outside any game. */
    private ServidorDePrueba enLaSala() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        // p3 connects but never joins, so every check on p3 shows what happens to a player outside
        // the game.
        s.run("connect p1", "connect p2", "connect p3", "cmd p1 /bp join a1", "cmd p2 /bp join a1");
        return s;
    }

    @Test
    void enPartidaNoSePuedeYFueraSi() throws IOException {
        ServidorDePrueba s = enLaSala();
        for (String accion : new String[] {"damage", "hunger", "drop", "invclick", "invdrag", "swap", "interact p3"}) {
            assertTrue(s.run("try p1 " + accion).contains(": cancelled"), accion);
            // The replace turns "interact p3" into "interact p1" for p3, so the outsider acts on
            // the in-game player rather than on itself.
            assertTrue(s.run("try p3 " + accion.replace("p3", "p1")).contains(": allowed"), accion);
        }
        assertTrue(s.run("break p1 60 1 60").contains("break: cancelled"));
        assertTrue(s.run("place p1 60 1 61 STONE").contains("place: cancelled"));
        // 60,1,60 lies outside the 0..9 floor at y=10, so only being in a game decides the outcome
        // here.
        assertTrue(s.run("break p3 60 1 60").contains("break: done"));
        assertTrue(s.run("place p3 60 1 61 STONE").contains("place: done"));
        assertTrue(s.run("tp p1 31 1 31 world ENDER_PEARL").contains("teleport of p1 cancelled"));
    }

    @Test
    void comandosBloqueadosEnPartida() throws IOException {
        ServidorDePrueba s = enLaSala();
        assertTrue(s.run("cmd p1 /spawn").contains("You cannot use that command during a game."));
        assertTrue(s.run("cmd p1 /bp list").contains("a1 | Starting | 2/16"));
        // "Unknown command" shows that the line got past the plugin to dispatch, which knows no
        // msg command. The game's refusal message would appear instead if the namespaced label
        // were blocked.
        assertTrue(s.run("cmd p1 /minecraft:msg p2 hi").contains("Unknown command"));
        assertTrue(s.run("cmd p3 /spawn").contains("Unknown command"));
        // With the bypass permission set, /spawn is no longer refused and simply reaches dispatch.
        assertTrue(s.run("perm p1 zalvifen.bypass.comandos true", "cmd p1 /spawn").contains("Unknown command"));
    }

    @Test
    void lejosOSaliendoSeDejaLaPartida() throws IOException {
        ServidorDePrueba s = enLaSala();
        // A move to 100,1,100 keeps p1 in the game, while one to 300,1,300 removes it. The next
        // line shows that p1 is not pulled back afterwards: x stays 300.0.
        assertFalse(s.run("tp p1 100 1 100", "wait 1").contains("You left a1."));
        String salida = s.run("tp p1 300 1 300", "wait 1");
        assertTrue(salida.contains("[p1] [ZalviFen] You left a1."), salida);
        assertEquals(300.0, s.player("p1").getLocation().getX());
        // Once the last player quits, a1 reads 0/16 and is back to Waiting.
        assertTrue(s.run("quit p2", "bp list").contains("a1 | Waiting | 0/16"));
    }

    @Test
    void sueloEnJuegoNadieLoRompe() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        // Before any game starts, even the admin can break the floor.
        assertTrue(s.run("break admin1 0 10 0").contains("break: done"));
        s.run("connect p1", "connect p2", "connect p3", "cmd p1 /bp join a1", "cmd p2 /bp join a1", "bp start a1", "wait 2");
        assertTrue(s.run("break admin1 1 10 0").contains("break: cancelled"));
        // While the game runs, the admin and p3 are both refused, although neither is in the game.
        assertTrue(s.run("place p3 1 10 1 STONE").contains("place: cancelled"));
    }

    @Test
    void objetoSalirDejaLaPartida() throws IOException {
        ServidorDePrueba s = enLaSala();
        ItemStack objeto = s.player("p1").getInventory().getItem(8);
        assertEquals(Material.BARRIER, objeto.getType());
        // A left click with the barrier prints nothing and leaves p1 in the game.
        assertTrue(s.run("hold p1 8", "click p1 left").isEmpty());
        assertTrue(s.run("click p1 right").contains("[p1] [ZalviFen] You left a1."));
        assertEquals(null, s.player("p1").getInventory().getItem(8));
        // The same barrier given to the outsider p3 is also taken away on a right click, here one
        // aimed at the floor.
        s.player("p3").getInventory().setItem(8, objeto);
        s.run("hold p3 8", "click p3 right 5 10 5");
        assertEquals(null, s.player("p3").getInventory().getItem(8));
    }
}
