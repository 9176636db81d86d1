// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: the kind of a menu (a name only).
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    private final String name;

    public MenuType(String name) { this.name = name; }

    @Override
    public String toString() { return "MenuType{" + name + "}"; }
}
