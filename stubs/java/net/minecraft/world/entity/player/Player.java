// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only the type, which menus name in stillValid.
package net.minecraft.world.entity.player;

public class Player {
}
