// Stand-in for Paper's API, written from ZalviFen's calls: a player wrote a sign; the lines set here are the ones written.
package org.bukkit.event.block;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class SignChangeEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final Component[] lines;

    public SignChangeEvent(Block block, Player player, Component[] lines) {
        this.block = block;
        this.player = player;
        this.lines = lines;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public Component line(int index) { return lines[index]; }
    public void line(int index, Component line) { lines[index] = line; }
    public Component[] lines() { return lines; }
}
