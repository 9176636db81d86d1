// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: the kind of a menu (made with a name; nothing
// here reads more than the type).
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public MenuType(String name) { }
}
