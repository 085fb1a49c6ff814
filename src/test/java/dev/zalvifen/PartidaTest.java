/*
 * Plays whole games on arena a1 through scripted commands: joining and leaving with player state
 * saved and given back, the reasons a join is refused, a full game with winner, rewards and stats,
 * sudden death, ties and the round cap, memory rounds, moderator start and admin stop, events that
 * pull in free players, and recovery after an unclean shutdown. servidor writes config changes
 * before arenaLista and a reload. salvar learns the named colour through esperarColor, finds a
 * block of it with bloqueDe and teleports the players there. Output printed during those waits
 * builds up in registro, so later assertions can see messages from inside them.
 */
package dev.zalvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12, 13, 14, 16, 17, 18, 19 and 25: joining, playing, rewards, stats, start/stop, events, crashes. */
class PartidaTest {
    @TempDir
    Path carpeta;
    /** What was printed while the players were being moved onto the colour. */
    private final StringBuilder registro = new StringBuilder();

    /** An arena a1 ready to play with the settings changed (path, value, ...) and no power-ups. */
    private ServidorDePrueba servidor(Object... ajustes) throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(s.datos("config.yml"));
        config.set("potenciadores.activado", false);
        // ajustes must hold path and value pairs; an odd length throws
        // ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < ajustes.length; i += 2) config.set((String) ajustes[i], ajustes[i + 1]);
        // The file is saved before arenaLista and the reload so the plugin reads the changed
        // values; potenciadores.activado false keeps power-ups out.
        config.save(s.datos("config.yml"));
        s.arenaLista();
        s.run("bp reload");
        return s;
    }

    /** Waits for the colour to be named, as the player's hotbar shows it; null once the game is over. */
    private Material esperarColor(ServidorDePrueba s, String nombre) {
        // At most 2000 single waits, each re-checking whether the game in a1 is still active; a
        // colour counts once slot 0 holds an item whose material ends in _WOOL.
        for (int i = 0; i < 2000 && s.plugin.existingPartida(s.plugin.arenas().get("a1")).isActive(); i++) {
            registro.append(s.run("wait 1"));
            ItemStack color = s.player(nombre).getInventory().getItem(0);
            if (color != null && color.getType().name().endsWith("_WOOL")) return color.getType();
        }
        // Null means the game ended or 2000 waits passed with no colour named.
        return null;
    }

    /** Moves the players onto a block of the named colour, as seen on the floor before (or now, without a copy). */
    private Material salvar(ServidorDePrueba s, Material[][] suelo, String... nombres) {
        Material color = esperarColor(s, nombres[0]);
        if (color == null) return null;
        // With a copy, the block is found on the floor as it was before, which memory rounds need
        // once the live floor is hidden; without one, the live floor is scanned.
        Block bloque = bloqueDe(s, suelo == null ? suelo(s) : suelo, color);
        // Each player lands at the block's centre at y 11, one above the floor at y 10.
        for (String nombre : nombres) s.run("tp " + nombre + " " + bloque.getX() + ".5 11 " + bloque.getZ() + ".5");
        return color;
    }

    private Material[][] suelo(ServidorDePrueba s) {
        // Covers the 10x10 floor at y 10 that these tests play on.
        Material[][] suelo = new Material[10][10];
        for (int x = 0; x < 10; x++) {
            for (int z = 0; z < 10; z++) suelo[x][z] = s.server.block(x, 10, z).getType();
        }
        return suelo;
    }

    private Block bloqueDe(ServidorDePrueba s, Material[][] suelo, Material material) {
        for (int x = 0; x < 10; x++) {
            for (int z = 0; z < 10; z++) {
                // Returns the first match in x-then-z order, or null if that colour is not on the
                // floor.
                if (suelo[x][z] == material) return s.server.block(x, 10, z);
            }
        }
        return null;
    }

    @Test
    void unirseGuardaElEstadoYSalirLoDevuelve() throws IOException {
        ServidorDePrueba s = servidor();
        s.run("connect p1", "give p1 DIAMOND 5");
        Player p1 = s.player("p1");
        // Effects, game mode, flight and level are set before joining so leave can be checked for
        // giving each of them back.
        p1.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 2000, 1));
        p1.setGameMode(GameMode.CREATIVE);
        p1.setAllowFlight(true);
        p1.setLevel(7);
        String entrada = s.run("cmd p1 /bp join a1");
        assertTrue(entrada.contains("You joined a1."), entrada);
        // A file named by the player's UUID holds the saved state during the game and is deleted
        // once the state is given back.
        assertTrue(s.datos("jugadores/" + p1.getUniqueId() + ".yml").exists());
        assertEquals(30, p1.getLocation().getBlockX());
        // Joining moves p1 to the lobby at x 30, switches to adventure, clears effects and puts a
        // barrier in slot 8.
        assertEquals(GameMode.ADVENTURE, p1.getGameMode());
        assertTrue(p1.getActivePotionEffects().isEmpty());
        assertEquals(Material.BARRIER, p1.getInventory().getItem(8).getType());
        assertTrue(s.run("cmd p1 /bp join a1").contains("You are already in a game."));

        s.run("cmd p1 /bp leave");
        assertEquals(Material.DIAMOND, p1.getInventory().getItem(0).getType());
        assertEquals(5, p1.getInventory().getItem(0).getAmount());
        assertNull(p1.getInventory().getItem(8));
        assertEquals(GameMode.CREATIVE, p1.getGameMode());
        assertTrue(p1.getAllowFlight());
        assertEquals(7, p1.getLevel());
        assertEquals(PotionEffectType.SPEED, p1.getActivePotionEffects().iterator().next().getType());
        assertEquals(40, p1.getLocation().getBlockX());
        assertFalse(s.datos("jugadores/" + p1.getUniqueId() + ".yml").exists());
    }

    @Test
    void unirseSeRechazaConSuMotivo() throws IOException {
        ServidorDePrueba s = servidor("jugadores.maximo", 2);
        s.run("connect p1", "connect p2", "connect p3", "cmd admin1 /bp create a2");
        assertTrue(s.run("cmd p1 /bp join a2").contains("The arena a2 is disabled."));
        // Setting enabled directly skips the enable checks, so the next join hits the not-set-up
        // reason.
        s.plugin.arenas().get("a2").enabled = true;
        assertTrue(s.run("cmd p1 /bp join a2").contains("The arena a2 is not set up yet."));
        s.run("cmd p1 /bp join a1", "cmd p2 /bp join a1");
        // jugadores.maximo 2 makes a third player find a1 full.
        assertTrue(s.run("cmd p3 /bp join a1").contains("The arena a1 is full."));
        s.run("cmd admin1 /bp start a1");
        s.run("cmd p2 /bp leave");
        // Once started, a player leaving does not reopen joining.
        assertTrue(s.run("cmd p3 /bp join a1").contains("A game is already running in a1."));
    }

    @Test
    void unaPartidaConGanadorPremiosYEstadisticas() throws IOException {
        // Four players at most, and a winner command using the {player} placeholder.
        ServidorDePrueba s = servidor("jugadores.maximo", 4, "recompensas.comandos-ganador", List.of("say {player} gana"));
        s.run("connect p1", "connect p2", "connect p3", "connect p4", "give p2 DIAMOND 1");
        String cuenta = s.run("cmd p1 /bp join a1", "cmd p2 /bp join a1");
        // Two players start a 30-second countdown, and p2 leaving cancels it.
        assertTrue(cuenta.contains("The game starts in 30 seconds!"), cuenta);
        assertTrue(s.run("cmd p2 /bp leave").contains("countdown cancelled"));
        s.run("cmd p2 /bp join a1");
        s.run("cmd p3 /bp join a1");
        // Filling all four places cuts the countdown to 10 seconds.
        assertTrue(s.run("cmd p4 /bp join a1").contains("Starting in 10 seconds."));
        String inicio = s.run("wait 200", "screen p1");
        assertTrue(inicio.contains("The game starts with 4 players"), inicio);
        assertTrue(inicio.contains("sidebar: ZalviFen / Arena: a1 / Round: 1/25 / Alive: 4"), inicio);

        // p2 stands with p1 in round 1, so the game goes on after p4 leaves in it.
        Material color = salvar(s, null, "p1", "p2");
        s.run("cmd p4 /bp leave");
        String ronda = s.run("screen p1");
        // The boss bar shows the named colour's material name followed by a quote.
        assertTrue(ronda.contains("boss bar: ") && ronda.contains(color.name() + " \""), ronda);
        // After wait 85 the row z 0 holds only the named colour or air: every other colour was
        // removed.
        s.run("wait 85");
        for (int x = 0; x < 10; x++) {
            Material queda = s.server.block(x, 10, 0).getType();
            assertTrue(queda == color || queda == Material.AIR, queda.name());
        }
        // Each pass moves p1 onto the next named colour until esperarColor sees the game end; p2
        // and p3 are left to fall.
        while (salvar(s, null, "p1") != null) {
            // p2 and p3 stay on the spawn point until its colour is not the one named.
        }
        String fin = registro + s.run("wait 200");
        assertTrue(fin.contains("p1 won ZalviFen in a1"), fin);
        assertTrue(fin.contains("[CONSOLE] p1 gana"), fin);
        // Both players are paid, p1 more as the winner, and p2's diamond is back in slot 0.
        assertEquals("p1 balance: $55.00\np2 balance: $5.00\n", s.run("balance p1", "balance p2"));
        assertEquals(Material.DIAMOND, s.player("p2").getInventory().getItem(0).getType());
        assertEquals(40, s.player("p3").getLocation().getBlockX());
        assertEquals(Material.GLASS, s.server.block(0, 10, 0).getType());
        String stats = s.run("bp stats p1", "cmd p2 /bp stats", "bp stats p4");
        assertTrue(stats.contains("Wins: 1") && stats.contains("[p2] Wins: 0"), stats);
        // p4's stats are printed last, so the output ends with its best round.
        assertTrue(stats.endsWith("Best round: 1\n") && !fin.contains("at round 1!"), stats);
    }

    @Test
    void muerteSubitaEmpateYLimiteDeRondas() throws IOException {
        // rondas.maximo 1 makes the first round the last one.
        ServidorDePrueba s = servidor("rondas.maximo", 1);
        s.run("connect p1", "connect p2", "cmd p1 /bp join a1", "cmd p2 /bp join a1", "cmd admin1 /bp start a1");
        // Both survive the last round: sudden death.
        salvar(s, null, "p1", "p2");
        String muerte = registro + s.run("wait 130");
        assertTrue(muerte.contains("SUDDEN DEATH") && muerte.contains("Sudden death round 2"), muerte);
        // Both fall in the same round: it is played again.
        esperarColor(s, "p1");
        // Both go to 15,1,15, off the floor, so they fall in the same round, which counts as a
        // tie.
        String empate = s.run("tp p1 15 1 15", "tp p2 15 1 15", "wait 130");
        assertTrue(empate.contains("[p1] title: Tie!") && empate.contains("Replaying with 2 players."), empate);

        // With sudden death off, both share the win at the round limit.
        s.run("cmd admin1 /bp stop a1", "wait 5");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(s.datos("config.yml"));
        config.set("rondas.muerte-subita.activado", false);
        config.save(s.datos("config.yml"));
        s.run("bp reload", "cmd p1 /bp join a1", "cmd p2 /bp join a1", "cmd admin1 /bp start a1");
        // Cleared so the assertions below see only this second game.
        registro.setLength(0);
        salvar(s, null, "p1", "p2");
        String fin = registro + s.run("wait 200");
        assertTrue(fin.contains("title: Winners!") && fin.contains("p1, p2 won"), fin);
        assertEquals("p1 balance: $30.00\n", s.run("balance p1"));
    }

    @Test
    void rondaDeMemoriaTapaElSueloHastaElColor() throws IOException {
        // desde-ronda 1 together with setmemory 100 makes round 1 a memory round.
        ServidorDePrueba s = servidor("rondas.memoria.desde-ronda", 1);
        s.run("cmd admin1 /bp setmemory a1 100", "connect p1", "connect p2", "cmd p1 /bp join a1",
                "cmd p2 /bp join a1", "cmd admin1 /bp start a1");
        String memoria = s.run("wait 5", "screen p1");
        assertTrue(memoria.contains("title: Memory round") && memoria.contains("Memorise the floor"), memoria);
        // The copy is taken before the floor is hidden, while it still shows the wool colours.
        Material[][] visto = suelo(s);
        assertTrue(visto[0][0].name().endsWith("_WOOL"));
        assertTrue(s.run("wait 70").contains("The floor is hidden"));
        // While hidden, the floor shows gray wool, checked here at 3,10,7.
        assertEquals(Material.GRAY_WOOL, s.server.block(3, 10, 7).getType());
        // salvar gets the copy because the live floor is gray at this point.
        Material color = salvar(s, visto, "p1");
        s.run("wait 100");
        Player p1 = s.player("p1");
        // After the reveal, the block under p1 matches the named colour.
        Block suelo = s.server.block(p1.getLocation().getBlockX(), 10, p1.getLocation().getBlockZ());
        assertEquals(color, suelo.getType());
    }

    @Test
    void moderadorArrancaYAdministradorDetiene() throws IOException {
        ServidorDePrueba s = servidor();
        s.run("connect mod1", "connect p1", "perm mod1 zalvifen.moderar true", "cmd p1 /bp join a1");
        assertTrue(s.run("cmd mod1 /bp create a9").contains("You do not have permission"));
        assertTrue(s.run("cmd mod1 /bp start a1").contains("Game in a1 started."));
        s.run("wait 3");
        assertTrue(s.server.block(0, 10, 0).getType().name().endsWith("_WOOL"));
        String parada = s.run("cmd admin1 /bp stop a1");
        assertTrue(parada.contains("[p1] [ZalviFen] The game was stopped.") && parada.contains("Game in a1 stopped."), parada);
        assertEquals(40, s.player("p1").getLocation().getBlockX());
        s.run("wait 3");
        assertEquals(Material.GLASS, s.server.block(0, 10, 0).getType());
        // A second start with nobody in a1 is refused.
        assertTrue(s.run("cmd admin1 /bp start a1").contains("cannot"));
    }

    @Test
    void eventoMeteALosLibresYResume() throws IOException {
        ServidorDePrueba s = servidor();
        // a2 is built on a 5x5 WorldEdit selection at y 5, and p3 waits in it; p2 and admin1 are
        // exempt from events.
        s.run("connect p1", "connect p2", "connect p3", "perm p2 zalvifen.event.exempt true",
                "perm admin1 zalvifen.event.exempt true", "cmd admin1 /bp create a2", "wesel admin1 50 5 50 54 5 54",
                "cmd admin1 /bp setfloor a2", "cmd admin1 /bp setlobby a2", "cmd admin1 /bp setspawn a2",
                "cmd admin1 /bp setspectator a2", "cmd admin1 /bp enable a2", "cmd p3 /bp join a2");
        String evento = s.run("bp event a1");
        assertTrue(evento.contains("[p2] [ZalviFen] Event! A ZalviFen game is starting in a1!"), evento);
        assertTrue(evento.contains("[p3] [ZalviFen] You are busy"), evento);
        // p1 joined, p3 was busy in a2, and p2 and admin1 were exempt.
        assertTrue(evento.contains("Event in a1: 1 joined, 1 busy, 0 found it full, 2 exempt."), evento);
        assertEquals(30, s.player("p1").getLocation().getBlockX());
    }

    @Test
    void trasUnaCaidaElSueloYLosJugadoresSeRecuperan() throws IOException {
        ServidorDePrueba s = servidor();
        s.run("connect p1", "connect p2", "give p1 DIAMOND 3", "cmd p1 /bp join a1", "cmd p2 /bp join a1",
                "cmd admin1 /bp start a1", "wait 5");
        assertTrue(s.server.block(0, 10, 0).getType().name().endsWith("_WOOL"));
        // No stop: the next server starts on the same folder, as after a killed process.
        ServidorDePrueba otro = new ServidorDePrueba(carpeta.toFile());
        // Start-up restores the floor and leaves the list of modified floors in recuperacion.yml
        // empty.
        assertEquals(Material.GLASS, otro.server.block(0, 10, 0).getType());
        assertTrue(YamlConfiguration.loadConfiguration(otro.datos("recuperacion.yml"))
                .getStringList("suelos-modificados").isEmpty());
        // The saved items and position are given back when p1 connects, within the wait 6.
        String vuelta = otro.run("connect p1", "wait 6");
        assertTrue(vuelta.contains("have been given back"), vuelta);
        assertEquals(Material.DIAMOND, otro.player("p1").getInventory().getItem(0).getType());
        assertEquals(40, otro.player("p1").getLocation().getBlockX());
    }
}
