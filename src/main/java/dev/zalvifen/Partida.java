/*
 * Runs one arena's colour-floor elimination game from lobby to map restoration. Joining fills a
 * lobby, and reaching the minimum starts a countdown; from then a single scheduler task calls tick
 * every server tick and drives the state machine and the round phases. Every block write goes
 * through one shared queue that is drained with a per-tick budget, so phases that wait on
 * painting, removal or restoration only move on once it is empty. Player sets, pending power-up
 * effects, the boss bar and phaseTicks are shared by all phases. finishWith pays out and waits;
 * finish then restores players and queues the arena backup, and RESTAURANDO returns to ESPERANDO
 * once that queue is empty.
 */
package dev.zalvifen;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Una instancia de partida asociada a una arena. Máquina de estados: ESPERANDO -&gt;
 * CUENTA_ATRAS -&gt; JUGANDO -&gt; TERMINANDO -&gt; RESTAURANDO -&gt; ESPERANDO.
 *
 * <p>Los bloques se colocan mediante una cola propia que se procesa con un presupuesto
 * por tick.</p>
 */
final class Partida {

    /**
     * Joins are accepted only in ESPERANDO and CUENTA_ATRAS. JUGANDO and TERMINANDO count as
     * active. RESTAURANDO holds until the block queue is empty.
     */
    enum Estado { ESPERANDO, CUENTA_ATRAS, JUGANDO, TERMINANDO, RESTAURANDO }

    /** Fases internas de una ronda. */
    private enum Fase { PINTANDO, MEMORIA, MUSICA, REACCION, QUITANDO, CAYENDO }

    /** Un bloque pendiente por colocar. */
    private record Cambio(int indice, BlockData data) {}

    /**
     * A single air block data object, reused by every removal Cambio instead of being created for
     * each cell.
     */
    private static final BlockData AIRE = Material.AIR.createBlockData();

    private final ZalviFen plugin;
    final Arena arena;
    private final Random random = new Random();

    /**
     * Only the tick loop, finishWith, finish and stop move the machine out of the playing states.
     */
    private Estado estado = Estado.ESPERANDO;
    private Fase fase;
    /**
     * Null whenever no repeating task is scheduled; ensureTask and stopTaskIfIdle keep at most one
     * running.
     */
    private BukkitTask task;
    /**
     * Never reset, so "% 20" checks fire once per second across states and push cadence compares
     * against past values of it.
     */
    private long tickCount;

    // Jugadores
    private final Set<UUID> players = new LinkedHashSet<>();
    /**
     * Subset of players still standing. It is filled at startGame and shrinks through eliminate
     * and leave.
     */
    private final Set<UUID> alive = new LinkedHashSet<>();
    /**
     * Snapshot taken at startGame. It is used for rewards, statistics and the rule that a lone
     * survivor only wins when at least two players started.
     */
    private final Set<UUID> startedWith = new LinkedHashSet<>(); // participantes desde el inicio
    /**
     * Kept in elimination order for the current round. It is used to revive a tie and, when nobody
     * survives, as the winner list.
     */
    private final List<UUID> fellThisRound = new ArrayList<>();
    /**
     * Round each player reached for statistics; giveRewardsAndStats falls back to the current
     * round for missing entries.
     */
    private final Map<UUID, Integer> roundReached = new HashMap<>();
    /**
     * Names are cached so winner announcements and stats still have a name after the player has
     * gone offline.
     */
    private final Map<UUID, String> names = new HashMap<>();

    // Progreso
    private int countdownLeft;
    /**
     * 0 outside a game and 1 for the first round. It keeps increasing through sudden-death rounds.
     */
    private int round;
    /**
     * Shared countdown for whichever phase or state is running: memory, music, reaction, fall
     * pause or the TERMINANDO wait.
     */
    private int phaseTicks;
    /**
     * Full length of the current reaction phase, kept as the denominator for the boss bar
     * progress.
     */
    private int reactionTicks;
    private long startMillis;

    // Manipulación de bloques
    private final Deque<Cambio> queue = new ArrayDeque<>();

    // Ronda actual
    private List<ColorBP> palette = List.of();
    /**
     * Cell index maps to floor position as (x - minX) * depth + (z - minZ), as teleportToColor
     * decodes it. The grid keeps the real colours even while memoryHidden shows a disguise block.
     */
    private int[] grid;                 // índice de paleta de cada celda
    /**
     * Taken from a random cell in beginRound, so at least one cell of the target colour always
     * exists.
     */
    private int target;                 // índice de paleta que debe sobrevivir
    private Melodia melody;
    private int noteIndex;
    private int noteTicks;
    /**
     * Item entity currently lying on the floor, or null when there is none.
     */
    private Item powerup;

    // Potenciadores con efecto pendiente
    private final Set<UUID> earlyReveal = new HashSet<>();
    /**
     * Holders get their standing cell spared at removal time; entries are consumed in
     * removeOtherColors.
     */
    private final Set<UUID> extraBlock = new HashSet<>();
    /**
     * Consumed at reveal; the holder is moved to the nearest target cell.
     */
    private final Set<UUID> teleportOnReveal = new HashSet<>();
    /**
     * Consumed at reveal; the holder's surrounding square is repainted with the target colour.
     */
    private final Set<UUID> repaintOnReveal = new HashSet<>();
    /**
     * Ticks left frozen, counted down in effectsTick; an entry exists exactly while the freeze
     * modifiers should be applied.
     */
    private final Map<UUID, Integer> frozen = new HashMap<>();   // ticks restantes congelado
    /**
     * Ticks left holding the push stick; the stick stays in pushSlot until this reaches zero.
     */
    private final Map<UUID, Integer> pushStick = new HashMap<>(); // ticks con el palo de empuje
    /**
     * Value is the tickCount of the last push that actually landed.
     */
    private final Map<UUID, Long> lastPush = new HashMap<>();    // control de cadencia por jugador

    // Modos especiales de ronda y la partida
    private boolean suddenDeath;
    /**
     * Incremented before each sudden-death beginRound, so the first extra round already uses a
     * value of 1 in the timing formulas.
     */
    private int extraRounds;            // rondas jugadas por encima del límite
    private boolean memoryRound;        // la próxima ronda será de memoria
    /**
     * Also tells removeOtherColors to queue the real target colour back over the disguise on the
     * spared cells.
     */
    private boolean memoryHidden;       // el suelo está disfrazado ahora mismo

    // HUD
    private final BossBar bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.PINK, BossBar.Overlay.PROGRESS);
    /**
     * One scoreboard shared by the whole arena; updateScoreboard swaps its lines by state.
     */
    private final Marcador scoreboard;

    /**
     * The scoreboard title is read once here, so later message reloads do not change it for this
     * instance.
     */
    Partida(ZalviFen plugin, Arena arena) {
        this.plugin = plugin;
        this.arena = arena;
        this.scoreboard = new Marcador(plugin.mensajes().get("marcador.titulo"));
    }

    // ------------------------------------------------------------------
    // Consultas
    // ------------------------------------------------------------------

    Estado estado() { return estado; }
    int playerCount() { return players.size(); }
    /**
     * Only true during JUGANDO; alive may still hold ids during TERMINANDO, but those no longer
     * count.
     */
    boolean isAlive(UUID id) { return estado == Estado.JUGANDO && alive.contains(id); }
    boolean isActive() { return estado == Estado.JUGANDO || estado == Estado.TERMINANDO; }

    /**
     * The capacity comes from the arena combined with the current settings, so it can change
     * between calls.
     */
    boolean canJoin() {
        return (estado == Estado.ESPERANDO || estado == Estado.CUENTA_ATRAS)
                && players.size() < arena.maxPlayers(plugin.ajustes());
    }

    // ------------------------------------------------------------------
    // Unirse o salir
    // ------------------------------------------------------------------

    /** Mete al jugador en el lobby de la arena. Devuelve false si no pudo guardarse el estado. */
    boolean join(Player player) {
        // Saving comes first; if it fails, the player is left untouched and is not added to any
        // set.
        if (!EstadoJugador.save(plugin.getDataFolder(), player, arena.name, plugin.getLogger())) {
            plugin.mensajes().send(player, "error-guardar");
            return false;
        }
        // Inventory preparation runs before the leave item is given, so the item is not wiped by
        // the preparation.
        EstadoJugador.prepare(player);
        plugin.giveLeaveItem(player);
        player.teleport(arena.lobby);

        players.add(player.getUniqueId());
        names.put(player.getUniqueId(), player.getName());
        // Registers the player with the plugin so later lookups can find this match; leave and
        // finish undo it.
        plugin.track(player.getUniqueId(), this);
        scoreboard.show(player);
        // Players already in the lobby received the bar in startCountdown, so a late joiner needs
        // it shown here.
        if (estado == Estado.CUENTA_ATRAS) {
            player.showBossBar(bar);
        }

        broadcast("entra", Map.of("player", player.getName(),
                "jugadores", String.valueOf(players.size()),
                "max", String.valueOf(arena.maxPlayers(plugin.ajustes()))));
        // Example: minimum 4 with 2 players waiting broadcasts that 2 are missing; the third and
        // fourth joins take the other branches.
        int min = arena.minPlayers(plugin.ajustes());
        if (estado == Estado.ESPERANDO && players.size() >= min) {
            startCountdown();
        } else if (estado == Estado.ESPERANDO) {
            broadcast("faltan-jugadores", Map.of("faltan", String.valueOf(min - players.size())));
        }
        // Lobby lleno y cuenta atrás larga: recorta la espera.
        if (estado == Estado.CUENTA_ATRAS && players.size() >= arena.maxPlayers(plugin.ajustes())
                && countdownLeft > plugin.ajustes().countdownFull) {
            // This applies to joins during a running countdown. Example: countdownFull 10 with 25
            // seconds left drops the wait to 10. If 8 seconds are already left, nothing changes.
            countdownLeft = plugin.ajustes().countdownFull;
            broadcast("arena-llena", Map.of("segundos", String.valueOf(countdownLeft)));
        }
        updateScoreboard();
        // The arena's signs are refreshed after every membership change so they show current
        // counts and state.
        plugin.carteles().update(arena);
        return true;
    }

    /**
     * Saca al jugador de la partida. {@code restaurar} indica si se le deben devolver
     * su inventario/ubicación guardados.
     */
    void leave(Player player, boolean restaurar) {
        UUID id = player.getUniqueId();
        // A second leave call, or one for a stranger, is a no-op.
        if (!players.remove(id)) return; // no estaba
        // Remove returns whether the id was present, so this tells whether the player was still
        // standing.
        boolean stillAlive = alive.remove(id);
        // A player who leaves while standing keeps the round he left in.
        if (stillAlive) roundReached.put(id, round);
        // Queued power-ups are dropped so a player who leaves cannot trigger them later.
        earlyReveal.remove(id);
        extraBlock.remove(id);
        clearPersonalEffects(player);
        plugin.untrack(id);
        scoreboard.hide(player);
        player.hideBossBar(bar);
        // Without restaurar the saved inventory and location are not applied; the caller decides
        // whether that still has to happen.
        if (restaurar) {
            EstadoJugador.restore(plugin.getDataFolder(), player, arena.exit, plugin.getLogger());
        }
        broadcast("sale", Map.of("player", player.getName()));

        // Falling below the minimum mid-countdown cancels it; the task is only stopped if no block
        // changes are still queued.
        if (estado == Estado.CUENTA_ATRAS && players.size() < arena.minPlayers(plugin.ajustes())) {
            estado = Estado.ESPERANDO;
            hideBarFromAll();
            broadcast("cuenta-atras-cancelada", Map.of());
            stopTaskIfIdle();
        } else if (estado == Estado.JUGANDO && stillAlive) {
            checkEarlyEnd();
        } else if (estado == Estado.JUGANDO && players.isEmpty()) {
            finishWith(List.of());
        }
        updateScoreboard();
        plugin.carteles().update(arena);
    }

    /** Termina la partida antes de tiempo si no queda nadie vivo o solo uno (entre jugadores reales). */
    private void checkEarlyEnd() {
        // A solo game (for example one started by forceStart) never ends here with one survivor,
        // only when that player is gone.
        if (alive.isEmpty()) {
            finishWith(List.of());
        } else if (alive.size() == 1 && startedWith.size() >= 2) {
            finishWith(new ArrayList<>(alive));
        }
    }

    // ------------------------------------------------------------------
    // Bucle principal
    // ------------------------------------------------------------------

    private void ensureTask() {
        // Runs tick every tick starting one tick from now; the null check stops a second timer
        // from being scheduled.
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        }
    }

    /**
     * Blocks still queued keep the task alive even in ESPERANDO, so a pending restore can finish
     * before it stops.
     */
    private void stopTaskIfIdle() {
        if (task != null && estado == Estado.ESPERANDO && queue.isEmpty()) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Queue work runs before the state logic, so a phase that waits for an empty queue sees this
     * tick's writes.
     */
    private void tick() {
        tickCount++;
        processQueue();
        switch (estado) {
            // Reaching ESPERANDO lets the task cancel itself on its own next tick.
            case ESPERANDO -> stopTaskIfIdle();
            case CUENTA_ATRAS -> countdownTick();
            case JUGANDO -> {
                checkFalls();
                if (estado == Estado.JUGANDO) { // checkFalls pudo terminar la partida
                    effectsTick();
                    gameTick();
                }
            }
            // phaseTicks was set to endSeconds * 20 in finishWith; finish runs once it reaches
            // zero.
            case TERMINANDO -> {
                if (--phaseTicks <= 0) finish();
            }
            // The arena is marked clean only after the last restore block has been placed.
            case RESTAURANDO -> {
                if (queue.isEmpty()) {
                    plugin.arenas().markClean(arena);
                    estado = Estado.ESPERANDO;
                    plugin.carteles().update(arena);
                }
            }
            default -> {}
        }
        // Scoreboard lines are rebuilt once per second, not every tick.
        if (tickCount % 20 == 0) {
            updateScoreboard();
        }
    }

    /** Avanza la restauración/colocación de bloques, con un presupuesto por tick. */
    private void processQueue() {
        // With the world unloaded nothing is placed, and changes wait in the queue until it is
        // back.
        if (queue.isEmpty() || arena.world() == null) return;
        // Example: budget 200 and a 1000-cell floor take five ticks to paint; the budget is read
        // again on every call.
        int budget = plugin.ajustes().blocksPerTick;
        while (budget-- > 0 && !queue.isEmpty()) {
            Cambio cambio = queue.poll();
            // The false flag asks Bukkit not to apply physics to neighbours for each placed block.
            arena.block(cambio.indice()).setBlockData(cambio.data(), false);
        }
    }

    // ------------------------------------------------------------------
    // Cuenta atrás
    // ------------------------------------------------------------------

    private void startCountdown() {
        estado = Estado.CUENTA_ATRAS;
        // A full lobby starts straight at the shorter full-lobby countdown.
        countdownLeft = players.size() >= arena.maxPlayers(plugin.ajustes())
                ? plugin.ajustes().countdownFull : plugin.ajustes().countdown;
        bar.color(BossBar.Color.GREEN);
        forEachPlayer(p -> p.showBossBar(bar));
        updateCountdownBar();
        broadcast("cuenta-atras-empieza", Map.of("segundos", String.valueOf(countdownLeft)));
        // The state is set before the task is ensured, so the first tick already runs
        // countdownTick.
        ensureTask();
        plugin.carteles().update(arena);
    }

    private void countdownTick() {
        if (tickCount % 20 != 0) return; // un segundo entero por pulso
        // The value is decremented before display, so the first shown second is one lower than the
        // broadcast start value.
        countdownLeft--;
        // At zero the game starts directly, and no "0" title or level is shown.
        if (countdownLeft <= 0) {
            startGame();
            return;
        }
        updateCountdownBar();
        forEachPlayer(p -> p.setLevel(countdownLeft));
        // Titles and sounds fire at 10 and at 5 through 1; the 900 ms stay fits inside the
        // one-second pulse.
        if (countdownLeft <= 5 || countdownLeft == 10) {
            Component t = plugin.mensajes().get("titulo-cuenta-atras",
                    Map.of("segundos", String.valueOf(countdownLeft)));
            forEachPlayer(p -> {
                p.showTitle(title(t, Component.empty(), 0, 900, 100));
                plugin.sound(p, "cuenta-atras", 1f);
            });
        }
    }

    private void updateCountdownBar() {
        bar.name(plugin.mensajes().get("barra-cuenta-atras", Map.of("segundos", String.valueOf(countdownLeft))));
        // Progress is measured against the normal countdown and clamped. Example: countdown 30
        // with 15 left shows 0.5. A longer full-lobby value just stays at 1.
        bar.progress(Math.max(0f, Math.min(1f, (float) countdownLeft / plugin.ajustes().countdown)));
    }

    /**
     * Inicia la partida sin esperar la cuenta atrás ni el mínimo de jugadores; si nadie
     * está unido, no hace nada.
     */
    void forceStart() {
        // Skips the minimum and the countdown; a single player is enough.
        if (estado == Estado.ESPERANDO || estado == Estado.CUENTA_ATRAS) {
            if (!players.isEmpty()) {
                // In ESPERANDO the task may be null, so it is scheduled before the state becomes
                // JUGANDO.
                ensureTask();
                startGame();
            }
        }
    }

    // ------------------------------------------------------------------
    // Inicio de partida y rondas
    // ------------------------------------------------------------------

    private void startGame() {
        estado = Estado.JUGANDO;
        round = 1;
        startMillis = System.currentTimeMillis();
        // The colour list is copied when the game starts, so the palette stays the same for the
        // whole game.
        palette = new ArrayList<>(plugin.ajustes().colors);
        startedWith.clear();
        // Both sets start from the same lobby list; later eliminations only shrink alive.
        startedWith.addAll(players);
        alive.clear();
        alive.addAll(players);
        suddenDeath = false;
        extraRounds = 0;
        roundReached.clear();
        // The arena is marked dirty before any block is queued; the RESTAURANDO state clears the
        // mark after restoration.
        plugin.arenas().markDirty(arena);

        Component titulo = plugin.mensajes().get("titulo-empieza");
        Component sub = plugin.mensajes().get("subtitulo-empieza");
        forEachPlayer(p -> {
            // Preparing again resets whatever players changed while in the lobby before they go to
            // the spawn.
            EstadoJugador.prepare(p);
            plugin.giveLeaveItem(p);
            p.teleport(arena.spawn);
            p.showTitle(title(titulo, sub, 100, 1500, 300));
        });
        broadcast("empieza", Map.of("jugadores", String.valueOf(players.size())));
        plugin.carteles().update(arena);
        beginRound();
    }

    /** Genera el patrón, lo encola para colocarlo y prepara la ronda. */
    private void beginRound() {
        fase = Fase.PINTANDO;
        fellThisRound.clear();
        // The generated array holds one palette index per cell for a width by depth floor.
        grid = Patrones.generate(Patrones.pick(plugin.ajustes().patterns, random),
                arena.width(), arena.depth(), palette.size(), random);
        target = grid[random.nextInt(grid.length)];
        for (int i = 0; i < grid.length; i++) {
            // The whole floor is repainted through the queue, so PINTANDO lasts until every cell
            // is placed.
            queue.add(new Cambio(i, palette.get(grid[i]).data()));
        }
        double chance = arena.memoryChance(plugin.ajustes());
        // Example: memoryFromRound 3 and chance 25 mean that from round 3 on, nextDouble * 100 <
        // 25 makes about one round in four a memory round.
        memoryRound = round >= plugin.ajustes().memoryFromRound && chance > 0 && random.nextDouble() * 100 < chance;
        memoryHidden = false;
        // Clears leftover colour items from last round's reveal and any powerup item that nobody
        // picked up.
        clearHotbars();
        removePowerup();
    }

    private void gameTick() {
        switch (fase) {
            case PINTANDO -> {
                // A memory round passes through PINTANDO twice: first to paint, then, after
                // hideFloor, to place the disguise before the music starts.
                if (queue.isEmpty()) {
                    if (memoryRound && !memoryHidden) {
                        startMemory();
                    } else {
                        startMusic();
                    }
                }
            }
            case MEMORIA -> {
                phaseTicks--;
                // Progress drains from 1 to 0 over memoryTicks; it is clamped so it never goes
                // negative.
                bar.progress(Math.max(0f, (float) phaseTicks / memoryTicks));
                if (phaseTicks % 20 == 0) { // un aviso por segundo, no cada tick
                    bar.name(plugin.mensajes().get("barra-memoria",
                            Map.of("segundos", String.valueOf((phaseTicks + 19) / 20))));
                }
                if (phaseTicks <= 0) hideFloor();
            }
            case MUSICA -> {
                // The note is played before the countdown, so the first tick of the music phase
                // already sounds.
                playMelodyTick();
                phaseTicks--;
                // Fires when exactly 20 ticks remain, one second before the colour is announced to
                // everyone.
                if (phaseTicks == 20) revealEarly();
                if (phaseTicks <= 0) reveal();
            }
            case REACCION -> {
                phaseTicks--;
                bar.progress(Math.max(0f, (float) phaseTicks / reactionTicks));
                // When the reaction time runs out the floor is cut down to the target colour.
                if (phaseTicks <= 0) removeOtherColors();
            }
            case QUITANDO -> {
                if (queue.isEmpty()) {
                    fase = Fase.CAYENDO;
                    // Seconds are converted to ticks with rounding; fallPause 1.5 gives 30 ticks
                    // for players to drop before the round is judged.
                    phaseTicks = (int) Math.round(plugin.ajustes().fallPause * 20);
                }
            }
            case CAYENDO -> {
                // The round is judged only after the removal queue has been placed and this pause
                // has run out.
                if (--phaseTicks <= 0) endRound();
            }
        }
    }

    /** Modo memoria: el suelo se memoriza unos segundos y luego se disfraza por completo. */
    private int memoryTicks;

    /**
     * Memory rounds are entered from PINTANDO once the real pattern is fully placed, so players
     * see the correct floor for the whole duration.
     */
    private void startMemory() {
        fase = Fase.MEMORIA;
        // There is a floor of one second. Example: memorySeconds 0.4 rounds to 8 ticks and is
        // raised to 20; 2.5 gives 50 ticks, shown as 3 seconds.
        memoryTicks = Math.max(20, (int) Math.round(plugin.ajustes().memorySeconds * 20));
        phaseTicks = memoryTicks;
        bar.color(BossBar.Color.YELLOW);
        bar.name(plugin.mensajes().get("barra-memoria",
                Map.of("segundos", String.valueOf((memoryTicks + 19) / 20))));
        bar.progress(1f);
        Component titulo = plugin.mensajes().get("titulo-memoria");
        Component sub = plugin.mensajes().get("subtitulo-memoria");
        forEachPlayer(p -> {
            p.showBossBar(bar);
            // Each tick lasts 50 ms, so the title stays up for exactly the memory duration.
            p.showTitle(title(titulo, sub, 100, memoryTicks * 50, 200));
            plugin.sound(p, "memoria-empieza", 1f);
        });
    }

    /**
     * Only the blocks change; grid keeps the true colours, so the target and removal logic still
     * work against the hidden pattern.
     */
    private void hideFloor() {
        memoryHidden = true;
        BlockData hidden = plugin.ajustes().memoryBlock;
        for (int i = 0; i < grid.length; i++) {
            queue.add(new Cambio(i, hidden));
        }
        // Going back to PINTANDO makes the music wait until the disguise is fully placed.
        fase = Fase.PINTANDO;
        broadcast("memoria-oculta", Map.of());
        forEachPlayer(p -> plugin.sound(p, "memoria-oculta", 1f));
    }

    /** Empieza la fase de música con una melodía al azar y quizá un potenciador. */
    private void startMusic() {
        fase = Fase.MUSICA;
        // Music lasts at least one second, whatever the round formula or sudden-death shortening
        // gives.
        phaseTicks = Math.max(20, (int) Math.round(musicSeconds() * 20));
        List<Melodia> melodies = plugin.ajustes().melodies;
        // The settings must contain at least one melody, since nextInt(0) throws.
        melody = melodies.get(random.nextInt(melodies.size()));
        noteIndex = 0;
        // With noteTicks at 0 the first call decrements it to -1, so a note plays at once.
        noteTicks = 0;
        bar.color(BossBar.Color.PINK);
        bar.name(plugin.mensajes().get(suddenDeath ? "barra-musica-muerte-subita" : "barra-musica",
                Map.of("ronda", String.valueOf(round))));
        bar.progress(1f);
        forEachPlayer(p -> p.showBossBar(bar));
        maybeSpawnPowerup();
    }

    /** Toca la siguiente nota de la melodía cuando vence su duración. */
    private void playMelodyTick() {
        // Returns early while the current note still has ticks left.
        if (--noteTicks > 0) return;
        noteTicks = melody.ticksPerNote();
        // One step can hold several pitches, and each is played as its own sound so a step can be
        // a chord.
        float[] pitches = melody.step(noteIndex++);
        float volume = plugin.ajustes().musicVolume;
        forEachPlayer(p -> {
            for (float pitch : pitches) {
                plugin.playKey(p, melody.sound(), volume, pitch);
            }
        });
    }

    /**
     * In sudden death the duration starts from the last regular round's value and drops per extra
     * round. Example: base 4, step 0.5, extraRounds 3 gives 2.5; with minimum 2, extraRounds 6
     * would give 1, so 2 is used.
     */
    private double musicSeconds() {
        Ajustes ajustes = plugin.ajustes();
        if (!suddenDeath) {
            return ajustes.musicSeconds(round);
        }
        double base = ajustes.musicSeconds(ajustes.maxRounds);
        double seconds = base - extraRounds * ajustes.suddenMusicStep;
        // The minimum is itself capped at base, so a configured minimum above base never lengthens
        // the music.
        return Math.max(Math.min(ajustes.suddenMusicMin, base), seconds);
    }

    /**
     * Uses the same formula as musicSeconds with the reaction step and minimum: base minus
     * extraRounds times step, never below min(minimum, base).
     */
    private double reactionSeconds() {
        Ajustes ajustes = plugin.ajustes();
        if (!suddenDeath) {
            return ajustes.reactionSeconds(round);
        }
        double base = ajustes.reactionSeconds(ajustes.maxRounds);
        double seconds = base - extraRounds * ajustes.suddenReactionStep;
        return Math.max(Math.min(ajustes.suddenReactionMin, base), seconds);
    }

    /** Jugadores de esta ronda que siguen conectados y podrían volver a entrar. */
    private int revivable() {
        // Only players still in the match and online count, since only they can be sent back to
        // the spawn.
        int count = 0;
        for (UUID id : fellThisRound) {
            if (players.contains(id) && Bukkit.getPlayer(id) != null) count++;
        }
        return count;
    }

    /** Todos los que cayeron en la última ronda vuelven a la arena. */
    private void reviveTie() {
        Component titulo = plugin.mensajes().get("titulo-empate");
        Component sub = plugin.mensajes().get("subtitulo-empate");
        // Iterates over a copy of the list.
        for (UUID id : new ArrayList<>(fellThisRound)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && players.contains(id)) {
                alive.add(id);
                // The removed entry is written again when the player later falls or the game ends.
                roundReached.remove(id);
                // Accumulated fall distance is cleared before the teleport back to the spawn.
                p.setFallDistance(0f);
                p.teleport(arena.spawn);
            }
        }
        forEachPlayer(p -> p.showTitle(title(titulo, sub, 100, 1500, 300)));
        broadcast("empate", Map.of("vivos", String.valueOf(alive.size())));
    }

    private void revealEarly() {
        ColorBP color = palette.get(target);
        // Only holders who are still alive get the hint; everyone else loses the power-up when the
        // set is cleared below.
        for (UUID id : earlyReveal) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && alive.contains(id)) {
                p.showTitle(title(Component.empty(),
                        plugin.mensajes().get("subtitulo-adelanto", colorPlaceholders(color)), 0, 1200, 0));
                fillHotbar(p, color);
            }
        }
        earlyReveal.clear();
    }

    private void reveal() {
        fase = Fase.REACCION;
        // Never shorter than 5 ticks, however far the sudden-death formula drops.
        reactionTicks = Math.max(5, (int) Math.round(reactionSeconds() * 20));
        phaseTicks = reactionTicks;
        // A power-up still on the floor at the reveal disappears unclaimed.
        removePowerup();

        ColorBP color = palette.get(target);
        Map<String, String> ph = colorPlaceholders(color);
        Component titulo = plugin.mensajes().get("titulo-color", ph);
        Component sub = plugin.mensajes().get("subtitulo-color", ph);
        bar.color(BossBar.Color.WHITE);
        bar.name(plugin.mensajes().get("barra-color", ph));
        bar.progress(1f);
        // Converted from ticks to milliseconds so the title lasts as long as the reaction phase.
        int stay = reactionTicks * 50;
        forEachPlayer(p -> {
            p.showTitle(title(titulo, sub, 0, stay, 150));
            plugin.sound(p, "parar-musica", 1f);
            // Spectators also see the title and sound but get no colour items.
            if (alive.contains(p.getUniqueId())) fillHotbar(p, color);
        });
        // Repaint runs before the teleport, so teleport holders can land on cells that were just
        // repainted.
        repaintAround();
        teleportToColor();
    }

    /** Repinta los bloques de quienes llevan el potenciador Repintar. */
    private void repaintAround() {
        // Covers a square with sides of 2 * radius + 1; radius 1 repaints 9 cells around the
        // holder.
        int radius = plugin.ajustes().repaintRadius;
        BlockData data = palette.get(target).data();
        for (UUID id : repaintOnReveal) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !alive.contains(id)) continue;
            Location loc = p.getLocation();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // A negative index means the offset cell lies outside the floor, and it is
                    // skipped.
                    int cell = arena.indexAt(loc.getBlockX() + dx, loc.getBlockZ() + dz);
                    if (cell >= 0) {
                        // grid is updated along with the block, so removeOtherColors spares these
                        // cells.
                        grid[cell] = target;
                        queue.add(new Cambio(cell, data));
                    }
                }
            }
            plugin.sound(p, "repintar", 1f);
            plugin.mensajes().send(p, "potenciador-repintar-usado");
        }
        repaintOnReveal.clear();
    }

    /** Teletransporta a los portadores del potenciador al bloque del color revelado más cercano. */
    private void teleportToColor() {
        for (UUID id : teleportOnReveal) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !alive.contains(id)) continue;
            Location from = p.getLocation();
            int best = -1;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < grid.length; i++) {
                if (grid[i] != target) continue;
                // The cell index is decoded as x = i / depth and z = i % depth, plus 0.5 for the
                // block centre. Example: depth 10, i 23 is x offset 2, z offset 3.
                double dx = arena.minX + (i / arena.depth()) + 0.5 - from.getX();
                double dz = arena.minZ + (i % arena.depth()) + 0.5 - from.getZ();
                // Squared distance is enough to compare cells, so no square root is taken.
                double d = dx * dx + dz * dz;
                if (d < bestDist) { bestDist = d; best = i; }
            }
            if (best < 0) continue;
            Location to = new Location(arena.world(), arena.minX + (best / arena.depth()) + 0.5,
                    arena.y + 1, arena.minZ + (best % arena.depth()) + 0.5, from.getYaw(), from.getPitch());
            p.getWorld().spawnParticle(Particle.PORTAL, from.clone().add(0, 1, 0), 30, 0.3, 0.6, 0.3);
            p.teleport(to);
            // Momentum is zeroed so the player does not slide off the target cell right after
            // arriving.
            p.setVelocity(new Vector(0, 0, 0));
            plugin.sound(p, "teletransporte", 1f);
            plugin.mensajes().send(p, "potenciador-teletransporte-usado");
        }
        teleportOnReveal.clear();
    }

    /** Quita del suelo todos los bloques que no sean del color correcto (con su salvedad). */
    private void removeOtherColors() {
        fase = Fase.QUITANDO;
        // Starts with only the target-colour cells marked to stay.
        boolean[] spared = new boolean[grid.length];
        for (int i = 0; i < grid.length; i++) {
            spared[i] = grid[i] == target;
        }
        // Bloque extra: el color correcto aguantará también donde este jugador está parado.
        for (UUID id : extraBlock) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !alive.contains(id)) continue;
            Location loc = p.getLocation();
            int cell = arena.indexAt(loc.getBlockX(), loc.getBlockZ());
            // Only counts if the player is between floor level and 2.5 blocks above it; with the
            // floor at y 64 that is 64 up to 66.5.
            if (cell >= 0 && loc.getY() >= arena.y && loc.getY() < arena.y + 2.5) {
                spared[cell] = true;
                // A cell of another colour under the holder is turned into the target colour so it
                // matches the cells that stay.
                if (grid[cell] != target) {
                    queue.add(new Cambio(cell, palette.get(target).data()));
                }
                plugin.mensajes().send(p, "potenciador-bloque-usado");
            }
        }
        extraBlock.clear();

        BlockData targetData = palette.get(target).data();
        for (int i = 0; i < grid.length; i++) {
            // Every cell not spared becomes air in one batch; the QUITANDO phase waits for all of
            // it.
            if (!spared[i]) {
                queue.add(new Cambio(i, AIRE));
            } else if (memoryHidden) {
                // El color correcto también estaba disfrazado: vuelve a mostrarse debajo.
                queue.add(new Cambio(i, targetData));
            }
        }
        clearHotbars();
        bar.progress(0f);

        // Quien esté fuera de la zona jugable ya ha caído, aunque el tick aún no lo haya dicho.
        for (UUID id : new ArrayList<>(alive)) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            Location loc = p.getLocation();
            if (arena.indexAt(loc.getBlockX(), loc.getBlockZ()) < 0) {
                eliminate(p);
            }
        }
    }

    /**
     * Checked in order: everyone fell (replay or last fallers win), one survivor of a multi-player
     * game, round limit with possible sudden death, then the next ordinary round.
     */
    private void endRound() {
        Ajustes ajustes = plugin.ajustes();
        int maxRounds = ajustes.maxRounds;
        if (alive.isEmpty()) {
            // Empate: todos cayeron — ¿repetir o reinicio de ronda?
            if (ajustes.tieReplays && startedWith.size() >= 2 && revivable() >= 2
                    && (!suddenDeath || extraRounds < ajustes.suddenMaxExtra)) {
                reviveTie();
                round++;
                if (suddenDeath) extraRounds++;
                beginRound();
                return;
            }
            // Everyone who fell in the final round wins together, including anyone who has since
            // gone offline.
            finishWith(new ArrayList<>(fellThisRound)); // ganan los últimos en caer
            return;
        }
        if (alive.size() == 1 && startedWith.size() >= 2) {
            finishWith(new ArrayList<>(alive)); // victoria directa
            return;
        }
        if (round >= maxRounds) {
            // Muerte súbita: sobreviven varios y quedan rondas extra.
            if (ajustes.suddenDeath && alive.size() >= 2 && extraRounds < ajustes.suddenMaxExtra) {
                // The announcement is shown only the first time; later extra rounds just add to
                // the counter.
                if (!suddenDeath) {
                    suddenDeath = true;
                    Component titulo = plugin.mensajes().get("titulo-muerte-subita");
                    Component sub = plugin.mensajes().get("subtitulo-muerte-subita");
                    forEachPlayer(p -> {
                        p.showTitle(title(titulo, sub, 100, 2000, 400));
                        plugin.sound(p, "muerte-subita", 1f);
                    });
                }
                extraRounds++;
                round++;
                broadcast("ronda-muerte-subita",
                        Map.of("ronda", String.valueOf(round), "vivos", String.valueOf(alive.size())));
                beginRound();
                return;
            }
            finishWith(new ArrayList<>(alive)); // límite de rondas alcanzado
            return;
        }
        // Normal path: the round number grows before the broadcast, so the message names the round
        // about to start.
        round++;
        broadcast("ronda-superada", Map.of("ronda", String.valueOf(round), "vivos", String.valueOf(alive.size())));
        beginRound();
    }

    // ------------------------------------------------------------------
    // Caídas y eliminaciones
    // ------------------------------------------------------------------

    private void checkFalls() {
        // Example: floor at y 64 with fallDepth 3 eliminates anyone below y 61.
        double limit = arena.y - plugin.ajustes().fallDepth;
        for (UUID id : new ArrayList<>(alive)) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            Location loc = p.getLocation();
            // Leaving the arena's world also counts as a fall.
            if (loc.getY() < limit || !loc.getWorld().getName().equals(arena.worldName)) {
                eliminate(p);
            }
        }
    }

    /**
     * Elimination never ends the game itself; endRound judges the survivors after the fall pause,
     * and leave handles departures.
     */
    private void eliminate(Player player) {
        UUID id = player.getUniqueId();
        alive.remove(id);
        fellThisRound.add(id);
        // Each later elimination overwrites the value, so statistics keep the round of the last
        // fall.
        roundReached.put(id, round);
        earlyReveal.remove(id);
        extraBlock.remove(id);
        clearPersonalEffects(player);
        // The inventory is wiped first, then the leave item is given back, so spectators keep a
        // way out.
        player.getInventory().clear();
        plugin.giveLeaveItem(player);
        player.setFallDistance(0f);
        // Fall distance is cleared before the teleport to the spectator point.
        player.teleport(arena.spectator);
        player.showTitle(title(
                plugin.mensajes().get("titulo-eliminado"),
                plugin.mensajes().get("subtitulo-eliminado", Map.of("ronda", String.valueOf(round))),
                100, 2000, 400));
        broadcast("eliminado", Map.of("player", player.getName(), "vivos", String.valueOf(alive.size())));
        forEachPlayer(p -> plugin.sound(p, "eliminado", 1f));
    }

    // ------------------------------------------------------------------
    // Potenciadores con efecto en tiempo real
    // ------------------------------------------------------------------

    /** Decide si esta ronda genera un potenciador y, en tal caso, lo deja sobre un bloque al azar. */
    private void maybeSpawnPowerup() {
        Ajustes ajustes = plugin.ajustes();
        if (!ajustes.powerupsEnabled || ajustes.powerups.isEmpty()) return;
        // powerupChance is a percentage; 30 gives a drop in about 30% of music phases.
        if (random.nextDouble() * 100 >= ajustes.powerupChance) return;

        // Any floor cell can be chosen, whatever its colour.
        int index = random.nextInt(arena.size()); // el color puede estar debajo: el item es visible y flotando
        Location loc = arena.block(index).getLocation().add(0.5, 1.2, 0.5);
        ItemStack stack = new ItemStack(ajustes.powerupMaterial);
        ItemMeta meta = stack.getItemMeta();
        // The stack is tagged with the arena name and a random id under the plugin's keys.
        meta.getPersistentDataContainer().set(plugin.powerupKey(), PersistentDataType.STRING, arena.name);
        meta.getPersistentDataContainer().set(plugin.powerupIdKey(), PersistentDataType.STRING, UUID.randomUUID().toString());
        stack.setItemMeta(meta);

        // The consumer sets the item up before Bukkit adds it to the world.
        powerup = loc.getWorld().dropItem(loc, stack, item -> {
            item.setVelocity(new Vector(0, 0, 0));
            // Pickup is delayed 10 ticks after the item appears.
            item.setPickupDelay(10);
            item.setGlowing(true);
            // Unlimited lifetime, so the item does not despawn during a long music phase.
            item.setUnlimitedLifetime(true);
            item.customName(plugin.mensajes().get("potenciador-nombre"));
            item.setCustomNameVisible(true);
        });
        broadcast("potenciador-aparece", Map.of());
        forEachPlayer(p -> plugin.sound(p, "potenciador-aparece", 1f));
    }

    private void removePowerup() {
        if (powerup != null) {
            powerup.remove();
            powerup = null;
        }
    }

    /** El jugador ha recogido el objeto potenciador de la arena. */
    void pickUpPowerup(Player taker, Item item) {
        // The picked item is removed in every case; the field is cleared only if it was this
        // arena's current power-up.
        item.remove();
        if (item.equals(powerup)) powerup = null;
        // An eliminated player standing on the item still removes it, but gets no effect.
        if (!alive.contains(taker.getUniqueId())) return; // eliminados sí pueden pisarlo, pero no usarlo

        Ajustes ajustes = plugin.ajustes();
        // The kind is chosen only at pickup, using the weights in the settings.
        Ajustes.Potenciador tipo = pickPowerup(ajustes.powerups);
        plugin.sound(taker, "potenciador-coger", 1f);

        switch (tipo) {
            // Amplifier 1 is Speed level II for speedSeconds.
            case VELOCIDAD -> taker.addPotionEffect(new PotionEffect(
                    PotionEffectType.SPEED, ajustes.speedSeconds * 20, 1, false, true, true));
            // Amplifier 2 is Jump Boost level III.
            case SUPERSALTO -> taker.addPotionEffect(new PotionEffect(
                    PotionEffectType.JUMP_BOOST, ajustes.jumpSeconds * 20, 2, false, true, true));
            case ADELANTO -> earlyReveal.add(taker.getUniqueId());
            // Blindness hits every other alive player who is online; the taker is left out.
            case CEGUERA -> {
                for (UUID id : alive) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null && !p.equals(taker)) {
                        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,
                                ajustes.blindSeconds * 20, 0, false, false, true));
                        plugin.mensajes().send(p, "potenciador-ceguera-recibida",
                                Map.of("player", taker.getName()));
                    }
                }
            }
            case BLOQUE_EXTRA -> extraBlock.add(taker.getUniqueId());
            case CONGELAR -> {
                int ticks = (int) Math.round(ajustes.freezeSeconds * 20);
                for (UUID id : alive) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null && !p.equals(taker)) {
                        freeze(p, ticks);
                        plugin.mensajes().send(p, "potenciador-congelar-recibido",
                                Map.of("player", taker.getName()));
                    }
                }
            }
            case TELETRANSPORTE -> teleportOnReveal.add(taker.getUniqueId());
            // pushSeconds is converted to ticks for the effectsTick countdown.
            case EMPUJE -> givePushStick(taker, ajustes.pushSeconds * 20);
            case REPINTAR -> repaintOnReveal.add(taker.getUniqueId());
        }
        // The message key is built from the kind's name. Example: BLOQUE_EXTRA becomes
        // "potenciador-bloque-extra".
        plugin.mensajes().send(taker, "potenciador-" + tipo.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    /** Temporizadores de los efectos que duran (congelación, empuje). */
    private void effectsTick() {
        // Runs once per playing tick, after checkFalls and before the phase logic.
        if (!frozen.isEmpty()) {
            // Iterates over a copy of the keys because finished entries are removed inside the
            // loop.
            for (UUID id : new ArrayList<>(frozen.keySet())) {
                int left = frozen.get(id) - 1;
                Player p = Bukkit.getPlayer(id);
                // An offline player's entry is simply dropped, since there is nobody left to
                // unfreeze.
                if (left <= 0 || p == null) {
                    frozen.remove(id);
                    if (p != null) unfreeze(p);
                } else {
                    frozen.put(id, left);
                    // Snowflake particles every fifth tick show who is frozen.
                    if (left % 5 == 0) {
                        p.getWorld().spawnParticle(Particle.SNOWFLAKE,
                                p.getLocation().add(0, 1, 0), 6, 0.3, 0.6, 0.3, 0.01);
                    }
                }
            }
        }
        if (!pushStick.isEmpty()) {
            for (UUID id : new ArrayList<>(pushStick.keySet())) {
                int left = pushStick.get(id) - 1;
                Player p = Bukkit.getPlayer(id);
                if (left <= 0 || p == null) {
                    pushStick.remove(id);
                    if (p != null) {
                        // When the timer runs out the stick is taken from its slot, wherever the
                        // player is holding it.
                        p.getInventory().setItem(pushSlot(), null);
                        plugin.mensajes().send(p, "potenciador-empuje-fin");
                    }
                } else {
                    pushStick.put(id, left);
                }
            }
        }
    }

    /**
     * The modifiers are added only on the first freeze; a repeat freeze only extends the timer.
     */
    private void freeze(Player p, int ticks) {
        UUID id = p.getUniqueId();
        if (!frozen.containsKey(id)) {
            addFreezeModifier(p.getAttribute(Attribute.MOVEMENT_SPEED));
            addFreezeModifier(p.getAttribute(Attribute.JUMP_STRENGTH));
        }
        // The longer remaining time wins. Example: 40 ticks left and a new 100 gives 100; 120 left
        // and a new 100 stays 120.
        frozen.merge(id, ticks, Math::max);
        // Raises the vanilla frost visual to at least 140 ticks without shortening a longer one.
        p.setFreezeTicks(Math.max(p.getFreezeTicks(), 140));
        plugin.sound(p, "congelar", 1f);
    }

    private void addFreezeModifier(AttributeInstance inst) {
        if (inst == null) return;
        // A modifier with this key is already present, so it is not added twice.
        if (inst.getModifier(plugin.freezeKey()) != null) return;
        // MULTIPLY_SCALAR_1 with -1 multiplies the value by (1 - 1), taking speed and jump
        // strength to zero.
        inst.addTransientModifier(new AttributeModifier(plugin.freezeKey(), -1.0,
                AttributeModifier.Operation.MULTIPLY_SCALAR_1));
    }

    private void unfreeze(Player p) {
        for (Attribute attribute : List.of(Attribute.MOVEMENT_SPEED, Attribute.JUMP_STRENGTH)) {
            AttributeInstance inst = p.getAttribute(attribute);
            // Removes the modifier by its key from both attributes.
            if (inst != null) inst.removeModifier(plugin.freezeKey());
        }
        p.setFreezeTicks(0);
    }

    private int pushSlot() {
        // The stick goes in slot 0 unless the leave item is there, and then in slot 1; fillHotbar
        // and clearHotbars skip the same slot.
        return plugin.leaveItemSlot() == 0 ? 1 : 0;
    }

    private void givePushStick(Player p, int ticks) {
        ItemStack stick = new ItemStack(Material.STICK);
        ItemMeta meta = stick.getItemMeta();
        meta.displayName(plugin.mensajes().get("objeto-empuje"));
        meta.lore(plugin.mensajes().list("objeto-empuje-descripcion", Map.of()));
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(plugin.pushKey(), PersistentDataType.BYTE, (byte) 1);
        stick.setItemMeta(meta);
        p.getInventory().setItem(pushSlot(), stick);
        // The stick is put straight into the player's hand so it can be used at once.
        p.getInventory().setHeldItemSlot(pushSlot());
        // A second push power-up keeps the longer of the remaining and new durations.
        pushStick.merge(p.getUniqueId(), ticks, Math::max);
    }

    /**
     * Garrotazo con el palo de empuje. Devuelve true si el atacante lleva el palo en la mano
     * y ambos jugadores siguen vivos, aunque el golpe caiga dentro de la cadencia.
     */
    boolean tryPush(Player attacker, Player victim) {
        // Needs an active stick timer, both players alive, and the tagged stick in the main hand;
        // otherwise false.
        if (!pushStick.containsKey(attacker.getUniqueId())) return false;
        if (!alive.contains(attacker.getUniqueId()) || !alive.contains(victim.getUniqueId())) return false;
        ItemStack held = attacker.getInventory().getItemInMainHand();
        if (!held.hasItemMeta() || !held.getItemMeta().getPersistentDataContainer().has(plugin.pushKey())) return false;

        Long last = lastPush.get(attacker.getUniqueId());
        // Within 10 ticks of the last landed push it returns true but applies no knockback.
        if (last != null && tickCount - last < 10) return true; // dentro de la cadencia: no empuja
        lastPush.put(attacker.getUniqueId(), tickCount);

        // Horizontal direction from attacker to victim.
        Vector toVictim = victim.getLocation().toVector()
                .subtract(attacker.getLocation().toVector()).setY(0);
        // If the two stand almost on the same spot, the attacker's facing is used so normalize
        // gets a non-zero vector.
        if (toVictim.lengthSquared() < 1.0E-4) {
            toVictim = attacker.getLocation().getDirection().setY(0);
        }
        // The horizontal speed equals pushStrength whatever the distance, with a fixed 0.35 upward
        // lift.
        toVictim.normalize().multiply(plugin.ajustes().pushStrength).setY(0.35);
        victim.setVelocity(toVictim);
        victim.getWorld().spawnParticle(Particle.SWEEP_ATTACK, victim.getLocation().add(0, 1, 0), 1);
        plugin.sound(attacker, "empuje", 1f);
        plugin.sound(victim, "empuje", 1f);
        return true;
    }

    /** Quita los efectos pendientes de un jugador que sale o es eliminado. */
    private void clearPersonalEffects(Player p) {
        // earlyReveal and extraBlock are not touched here; leave and eliminate remove those
        // themselves.
        UUID id = p.getUniqueId();
        if (frozen.remove(id) != null) unfreeze(p);
        if (pushStick.remove(id) != null) p.getInventory().setItem(pushSlot(), null);
        lastPush.remove(id);
        teleportOnReveal.remove(id);
        repaintOnReveal.remove(id);
    }

    /** Quita todos los efectos personales pendientes (al acabar o detenerse la partida). */
    private void clearAllEffects() {
        // Offline players are skipped here, but the clears below still drop their entries.
        for (UUID id : new ArrayList<>(players)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) clearPersonalEffects(p);
        }
        frozen.clear();
        pushStick.clear();
        lastPush.clear();
        teleportOnReveal.clear();
        repaintOnReveal.clear();
    }

    /**
     * Weighted draw. Example: weights A 1 and B 3 give total 4; a roll of 2.5 becomes 1.5 after A
     * and -1.5 after B, so B is chosen.
     */
    private Ajustes.Potenciador pickPowerup(Map<Ajustes.Potenciador, Double> table) {
        double total = 0;
        for (double v : table.values()) total += v;
        double roll = random.nextDouble() * total;
        for (Map.Entry<Ajustes.Potenciador, Double> e : table.entrySet()) {
            roll -= e.getValue();
            if (roll < 0) return e.getKey();
        }
        // Reached when the roll never goes below zero, for example when all weights are 0; the
        // first key is then returned.
        return table.keySet().iterator().next();
    }

    // ------------------------------------------------------------------
    // Final y recompensas
    // ------------------------------------------------------------------

    private void finishWith(List<UUID> winners) {
        // Only the first call during JUGANDO has any effect, so later triggers in the same tick
        // are ignored.
        if (estado != Estado.JUGANDO) return;
        estado = Estado.TERMINANDO;
        // TERMINANDO counts this down in tick before finish restores everyone.
        phaseTicks = plugin.ajustes().endSeconds * 20;
        clearAllEffects();
        removePowerup();
        clearHotbars();
        hideBarFromAll();
        // Survivors get the final round recorded; fallen players keep the round they fell in.
        for (UUID id : alive) {
            roundReached.put(id, round);
        }

        List<String> winnerNames = new ArrayList<>();
        for (UUID id : winners) {
            // Names come from the cache, with "?" for ids that were never recorded.
            winnerNames.add(names.getOrDefault(id, "?"));
        }
        Map<String, String> ph = Map.of(
                "ganadores", String.join(", ", winnerNames),
                "ronda", String.valueOf(round),
                "arena", arena.name);
        Component titulo = winners.isEmpty() ? plugin.mensajes().get("titulo-sin-ganador")
                : plugin.mensajes().get(winners.size() == 1 ? "titulo-ganador" : "titulo-ganadores", ph);
        Component sub = plugin.mensajes().get("subtitulo-final", ph);
        forEachPlayer(p -> {
            // The title ends about half a second before finish runs; title() clamps a negative
            // stay to zero.
            p.showTitle(title(titulo, sub, 100, plugin.ajustes().endSeconds * 1000 - 500, 400));
            plugin.sound(p, "victoria", 1f);
        });
        if (winners.isEmpty()) {
            broadcast("final-sin-ganador", ph);
        } else if (plugin.ajustes().announceGlobally) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                plugin.mensajes().send(online, "final-ganadores-global", ph);
            }
        } else {
            broadcast("final-ganadores-global", ph);
        }
        giveRewardsAndStats(winners);
        plugin.carteles().update(arena);
    }

    private void giveRewardsAndStats(List<UUID> winners) {
        Ajustes ajustes = plugin.ajustes();
        // Rewards depend on how many started, not on how many are still there.
        boolean rewardsOn = startedWith.size() >= ajustes.minPlayersForRewards;
        if (!rewardsOn) {
            broadcast("sin-recompensas", Map.of("minimo", String.valueOf(ajustes.minPlayersForRewards)));
        }
        // When split, each winner's share is rounded down to cents. Example: 100 among 3 gives
        // floor(10000 / 3) / 100 = 33.33.
        double prize = winners.isEmpty() ? 0
                : (ajustes.splitWinnerMoney
                ? Math.floor(ajustes.winnerMoney * 100 / winners.size()) / 100 : ajustes.winnerMoney);

        for (UUID id : startedWith) {
            String name = names.getOrDefault(id, "?");
            boolean winner = winners.contains(id);
            // Statistics are recorded for every starter, even those who left or are offline.
            plugin.estadisticas().record(id, name, winner, roundReached.getOrDefault(id, round));
            if (!rewardsOn || !players.contains(id)) continue; // nunca recompensar a un ausente
            OfflinePlayer op = Bukkit.getOfflinePlayer(id);
            Player online = op.getPlayer();
            if (winner) {
                // Winners receive the prize and commands first, then the participation reward as
                // well.
                plugin.reward(op, prize, ajustes.winnerCommands, name);
                if (online != null && prize > 0) {
                    plugin.mensajes().send(online, "recompensa-ganador",
                            Map.of("dinero", plugin.formatMoney(prize)));
                }
            }
            plugin.reward(op, ajustes.participationMoney, ajustes.participationCommands, name);
            if (online != null && ajustes.participationMoney > 0) {
                plugin.mensajes().send(online, "recompensa-participar",
                        Map.of("dinero", plugin.formatMoney(ajustes.participationMoney)));
            }
        }
        // Statistics are saved once, after every starter has been recorded.
        plugin.estadisticas().save();
    }

    // ------------------------------------------------------------------
    // Finalización y restauración
    // ------------------------------------------------------------------

    /** Restaura a todos los jugadores y lanza la restauración incremental del mapa. */
    private void finish() {
        // Restores every player who is still in the match; offline ones are only untracked.
        for (UUID id : new ArrayList<>(players)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                scoreboard.hide(p);
                p.hideBossBar(bar);
                EstadoJugador.restore(plugin.getDataFolder(), p, arena.exit, plugin.getLogger());
            }
            plugin.untrack(id);
        }
        // The runtime reset empties the queue first, so leftover phase changes are dropped and
        // only the backup is placed.
        resetRuntime();
        enqueueRestore();
        // RESTAURANDO keeps the task running until the backup is fully placed.
        estado = Estado.RESTAURANDO;
        ensureTask();
        plugin.carteles().update(arena);
    }

    /**
     * Resets all per-match data except estado, task, tickCount and the grid array, which callers
     * or the next round handle.
     */
    private void resetRuntime() {
        players.clear();
        alive.clear();
        startedWith.clear();
        fellThisRound.clear();
        roundReached.clear();
        names.clear();
        earlyReveal.clear();
        extraBlock.clear();
        frozen.clear();
        pushStick.clear();
        lastPush.clear();
        teleportOnReveal.clear();
        repaintOnReveal.clear();
        memoryRound = false;
        memoryHidden = false;
        suddenDeath = false;
        extraRounds = 0;
        removePowerup();
        round = 0;
        queue.clear();
    }

    private void enqueueRestore() {
        // Without a backup nothing is queued, and RESTAURANDO ends on the next tick.
        if (arena.backup == null) return;
        for (int i = 0; i < arena.backup.length; i++) {
            queue.add(new Cambio(i, arena.backup[i]));
        }
    }

    /**
     * Detiene la partida. Con {@code restauracionInmediata} el mapa se restaura en el acto
     * y no se anuncia la detención; si no, se restaura poco a poco desde la cola.
     */
    void stop(boolean restauracionInmediata) {
        // Nothing to stop: idle, empty and nothing queued.
        if (estado == Estado.ESPERANDO && players.isEmpty() && queue.isEmpty()) return;
        if (!restauracionInmediata) {
            broadcast("partida-detenida", Map.of());
        }
        clearAllEffects();
        for (UUID id : new ArrayList<>(players)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                scoreboard.hide(p);
                p.hideBossBar(bar);
                EstadoJugador.restore(plugin.getDataFolder(), p, arena.exit, plugin.getLogger());
            }
            plugin.untrack(id);
        }
        // Computed before resetRuntime empties the queue; lobby states with an empty queue need no
        // restore.
        boolean needsRestore = (estado != Estado.ESPERANDO && estado != Estado.CUENTA_ATRAS) || !queue.isEmpty();
        resetRuntime();
        // The task is cancelled outright; the queued branch below schedules a new one.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (needsRestore) {
            if (restauracionInmediata) {
                // Restores the whole arena at once, so the map is ready before stop returns.
                plugin.arenas().restoreNow(arena);
                plugin.arenas().markClean(arena);
                estado = Estado.ESPERANDO;
            } else {
                enqueueRestore();
                estado = Estado.RESTAURANDO;
                ensureTask();
            }
        } else {
            estado = Estado.ESPERANDO;
        }
        plugin.carteles().update(arena);
    }

    // ------------------------------------------------------------------
    // Items, barras, marcadores y utilidades
    // ------------------------------------------------------------------

    private void fillHotbar(Player player, ColorBP color) {
        // The same named colour stack is copied into every free hotbar slot.
        ItemStack item = new ItemStack(color.material());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(plugin.mensajes().get("objeto-color", colorPlaceholders(color)));
        item.setItemMeta(meta);
        int leave = plugin.leaveItemSlot();
        boolean hasPush = pushStick.containsKey(player.getUniqueId());
        for (int slot = 0; slot < 9; slot++) {
            // The leave item and an active push stick keep their slots.
            if (slot == leave || (hasPush && slot == pushSlot())) continue; // se conservan
            player.getInventory().setItem(slot, item);
        }
    }

    /**
     * Only alive players' hotbars are cleared; spectators were already emptied by eliminate.
     */
    private void clearHotbars() {
        int leave = plugin.leaveItemSlot();
        for (UUID id : alive) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            boolean hasPush = pushStick.containsKey(id);
            for (int slot = 0; slot < 9; slot++) {
                if (slot == leave || (hasPush && slot == pushSlot())) continue;
                p.getInventory().setItem(slot, null);
            }
        }
    }

    /**
     * Three forms for messages: colour code plus name, bare name, and the bare colour code.
     */
    private Map<String, String> colorPlaceholders(ColorBP color) {
        return Map.of("color", color.legacyColor() + color.name(),
                "nombre", color.name(),
                "c", color.legacyColor());
    }

    private void hideBarFromAll() {
        forEachPlayer(p -> p.hideBossBar(bar));
    }

    /**
     * Iterates over a copy so actions can change players, and offline ids are skipped.
     */
    private void forEachPlayer(Consumer<Player> action) {
        for (UUID id : new ArrayList<>(players)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) action.accept(p);
        }
    }

    private void broadcast(String path, Map<String, String> placeholders) {
        // Copied into a mutable map so a default arena name can be added; a caller's own "arena"
        // value is kept.
        Map<String, String> ph = new HashMap<>(placeholders);
        ph.putIfAbsent("arena", arena.name);
        forEachPlayer(p -> plugin.mensajes().send(p, path, ph));
    }

    /**
     * Times are given in milliseconds. A negative stay, such as endSeconds 0 giving -500, is
     * clamped to zero.
     */
    private static Title title(Component title, Component subtitle, int in, int stay, int out) {
        return Title.title(title, subtitle, Title.Times.times(
                Duration.ofMillis(in), Duration.ofMillis(Math.max(0, stay)), Duration.ofMillis(out)));
    }

    private void updateScoreboard() {
        if (players.isEmpty()) return;
        // Elapsed time is shown only while playing or ending, and is 0 otherwise.
        long elapsed = estado == Estado.JUGANDO || estado == Estado.TERMINANDO
                ? (System.currentTimeMillis() - startMillis) / 1000 : 0;
        // The round limit shows as ∞ during sudden death; the time is written as minutes and
        // zero-padded seconds, so 125 seconds becomes 2:05.
        Map<String, String> values = Map.of(
                "arena", arena.name,
                "jugadores", String.valueOf(players.size()),
                "max", String.valueOf(arena.maxPlayers(plugin.ajustes())),
                "min", String.valueOf(arena.minPlayers(plugin.ajustes())),
                "ronda", String.valueOf(round),
                "rondas", suddenDeath ? "∞" : String.valueOf(plugin.ajustes().maxRounds),
                "vivos", String.valueOf(alive.size()),
                "tiempo", String.format("%d:%02d", elapsed / 60, elapsed % 60),
                "segundos", String.valueOf(countdownLeft));
        // Both non-playing states share the waiting layout, and both active states share the
        // playing layout.
        String key = switch (estado) {
            case ESPERANDO, RESTAURANDO -> "marcador.esperando";
            case CUENTA_ATRAS -> "marcador.cuenta-atras";
            case JUGANDO, TERMINANDO -> "marcador.jugando";
        };
        scoreboard.lines(plugin.mensajes().list(key, values));
    }
}
