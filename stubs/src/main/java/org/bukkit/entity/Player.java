// Stand-in for Paper's API, written from ZalviFen's calls: a connected player, named, with the offline-mode UUID of that name; what the player
// is sent is printed as it comes, the rest shows with the console's screen verb.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

/**
 * Keeps a player's state in plain fields and prints what the player is sent to the server's
 * output, prefixed with the name. teleport fires PlayerTeleportEvent and honours its cancellation,
 * while move changes the place with no event.
 */
public class Player extends Entity implements HumanEntity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private int food = 20;
    private float saturation = 5;
    private float exhaustion;
    private int level;
    private float exp;
    private int totalExperience;
    private boolean allowFlight;
    private boolean flying;
    private int freezeTicks;
    private boolean sneaking;
    private boolean online = true;
    private Scoreboard scoreboard;
    private String lastSound = "-";
    private int ticksInAir;

    public Player(Server server, String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.server = server;
        this.name = name;
        for (Attribute attribute : Attribute.values()) attributes.put(attribute, new AttributeInstance(attribute));
        scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    private void print(String text) {
        server.out().println("[" + name + "] " + text);
    }

    private static String plain(Component text) {
        return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(text);
    }

    @Override
    public String getName() { return name; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    public boolean performCommand(String line) {
        return server.dispatchCommand(this, line);
    }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isDead() { return health <= 0; }

    // --- What the player is sent ---

    @Override
    public void sendMessage(Component message) {
        print(plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title: " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    public Collection<BossBar> bossBars() { return new ArrayList<>(bossBars); }

    @Override
    public void playSound(Sound sound) {
        // Nothing is played, unlike Paper, which sends the sound to the client; only the key and
        // pitch are kept.
        lastSound = sound.name().asString() + String.format(java.util.Locale.ROOT, " %.2f", sound.pitch());
    }

    public String lastSound() { return lastSound; }

    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    // --- Place ---

    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    /** Moves the player unless a listener cancels the teleport event. */
    public boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        location = event.getTo().clone();
        return true;
    }

    /** Moves the player without any event, as walking and falling do. */
    public void move(Location to) {
        location = to;
    }

    /** The first block that is not air along the view from the eyes, within the distance. */
    public Block getTargetBlockExact(int distance) {
        // Eye height stays 1.62 even when sneaking, and water or lava stops the walk, unlike
        // Paper, which passes through fluids by default.
        Location eye = getLocation().add(0, 1.62, 0);
        Vector direction = eye.getDirection();
        for (double walked = 0; walked <= distance; walked += 0.05) {
            Location at = eye.clone().add(direction.getX() * walked, direction.getY() * walked,
                    direction.getZ() * walked);
            Block block = getWorld().getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
            if (!block.getType().isAir()) return block;
        }
        return null;
    }

    /** Counts the ticks in a row with air under the feet; 0 once the player stands again. */
    public int ticksInAir(boolean inAir) {
        ticksInAir = inAir ? ticksInAir + 1 : 0;
        return ticksInAir;
    }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    // --- State ---

    @Override
    public PlayerInventory getInventory() { return inventory; }

    /** No inventory screen is open on the stand-in, so there is no cursor item to keep. */
    public void setItemOnCursor(ItemStack item) {
    }

    public void closeInventory() {
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public double getHealth() { return health; }
    /**
     * Any value is kept, unlike Paper, which throws for health below 0 or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }

    @Override
    public int getFoodLevel() { return food; }

    @Override
    public void setFoodLevel(int level) { food = level; }

    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { saturation = value; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float value) { exhaustion = value; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int total) { totalExperience = total; }
    public boolean getAllowFlight() { return allowFlight; }
    /**
     * Turning flight off here leaves flying on, while Paper also stops the flight.
     */
    public void setAllowFlight(boolean allow) { allowFlight = allow; }
    public boolean isFlying() { return flying; }
    /**
     * Paper throws when flying is turned on without flight allowed; this stub accepts it.
     */
    public void setFlying(boolean value) { flying = value; }

    // Nothing burns, and falling does no damage, on the stand-in.
    public void setFireTicks(int ticks) {
    }

    public void setFallDistance(float distance) {
    }

    public int getFreezeTicks() { return freezeTicks; }
    public void setFreezeTicks(int ticks) { freezeTicks = ticks; }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** One tick of every effect passes; ended ones are removed. */
    public void tickEffects() {
        effects.replaceAll((type, effect) -> effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
    }

    /** What is in a hotbar slot, for the screen. */
    public String slotText(int slot) {
        ItemStack item = inventory.getItem(slot);
        if (item == null || item.getType() == Material.AIR) return "-";
        String shown = item.getType().name();
        if (item.hasItemMeta() && item.getItemMeta().displayName() != null) {
            shown += " \"" + plain(item.getItemMeta().displayName()) + "\"";
        }
        return item.getAmount() > 1 ? shown + " x" + item.getAmount() : shown;
    }
}
