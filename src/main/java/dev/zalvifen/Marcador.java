/*
 * Keeps one sidebar scoreboard whose single dummy objective shows up to fifteen text lines, with
 * the numbers hidden. show moves a player onto it while remembering the board they had, and hide
 * gives that board back, so the two are meant to be called in pairs for each player.
 */
package dev.zalvifen;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Sidebar scoreboard. Players who are shown it get their previous scoreboard back when it is
 * hidden.
 */
final class Marcador {
    /** {@code l0} ... {@code l14}. */
    private static final int MAX_LINES = 15;

    private final Scoreboard tablero;
    private final Objective objetivo;
    private final Map<UUID, Scoreboard> anterior = new HashMap<>();
    private int lineasMostradas;

    Marcador(Component titulo) {
        tablero = Bukkit.getScoreboardManager().getNewScoreboard();
        objetivo = tablero.registerNewObjective("zalvifen", Criteria.DUMMY, titulo);
        objetivo.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Show no number next to the lines.
        objetivo.numberFormat(NumberFormat.blank());
    }

    void show(Player jugador) {
        // putIfAbsent keeps the first board recorded, so calling show twice does not replace it
        // with this one.
        anterior.putIfAbsent(jugador.getUniqueId(), jugador.getScoreboard());
        jugador.setScoreboard(tablero);
    }

    void hide(Player jugador) {
        Scoreboard previo = anterior.remove(jugador.getUniqueId());
        // Only players still on this board are switched, so a board set elsewhere in the meantime
        // is left alone; the remembered entry is dropped either way.
        if (jugador.getScoreboard() == tablero) {
            jugador.setScoreboard(previo != null ? previo : Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    void title(Component titulo) {
        objetivo.displayName(titulo);
    }

    /** The lines from top to bottom; at most {@link #MAX_LINES} are shown. */
    void lines(List<Component> lineas) {
        int total = Math.min(lineas.size(), MAX_LINES);
        for (int i = 0; i < total; i++) {
            Score punto = objetivo.getScore("l" + i);
            // Scores count down from total, so the first line sorts on top: with three lines, l0
            // gets 3 and l2 gets 1.
            punto.setScore(total - i);
            punto.customName(lineas.get(i));
        }
        for (int i = total; i < lineasMostradas; i++) {
            tablero.resetScores("l" + i);
        }
        lineasMostradas = total;
    }
}
