/*
 * Sends a machine's exact resources over a network buffer as one nullable NBT tag: write sends
 * null for unmanaged machines, and read leaves the receiving resources as they are when it gets
 * null.
 */
package icu.kudikan.parallelapi.ae2;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class AeExactSync {
    private AeExactSync() {
    }

    public static void write(Object machine, RegistryFriendlyByteBuf buf) {
        buf.writeNbt(AeExactAccess.managed(machine) ? AeExactAccess.resources(machine).save(buf.registryAccess()) : null);
    }

    public static void read(Object machine, RegistryFriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        if (tag != null) {
            AeExactAccess.resources(machine).load(tag, buf.registryAccess());
        }
    }
}
