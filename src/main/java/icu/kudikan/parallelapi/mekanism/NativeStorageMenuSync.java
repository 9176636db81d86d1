/*
 * Mirrors a machine's enabled exact storages from server to client through one syncable byte array
 * added to a Mekanism menu. On the server, get rebuilds an NBT snapshot at most once every 5 game
 * ticks, keyed by category and list index, and re-encodes it only when it has changed. On the
 * client, set decodes the bytes and deserializes each entry into the storage at the same index.
 * Both sides build the lists of slots, tanks and containers with a null side, so an index points
 * at the same storage only while both sides list them in the same order.
 */
package icu.kudikan.parallelapi.mekanism;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.sync.SyncableByteArray;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** Syncs the state of enabled exact storages to the client through a Mekanism menu. */
public final class NativeStorageMenuSync {
    private NativeStorageMenuSync() {}

    public static void track(TileEntityMekanism machine, MekanismContainer container) {
        Snapshot snapshot = new Snapshot(machine);
        // The getter supplies the server's current bytes, and the setter applies received bytes on
        // the client.
        container.track(SyncableByteArray.create(snapshot::get, snapshot::set));
    }

    private static final class Snapshot {
        private final TileEntityMekanism machine;
        private CompoundTag previous = new CompoundTag();
        private byte[] bytes = new byte[0];
        /**
         * Long.MIN_VALUE marks that no snapshot has been built yet.
         */
        private long lastTick = Long.MIN_VALUE;

        Snapshot(TileEntityMekanism machine) {
            this.machine = machine;
        }

        byte[] get() {
            // On the client, or before the machine has a level, the last bytes are returned as
            // they are.
            if (machine.getLevel() == null || machine.getLevel().isClientSide()) return bytes;
            long now = machine.getLevel().getGameTime();
            // Within 5 ticks of the last build the cached bytes are reused: built at 100, a call
            // at 103 reuses them and a call at 105 rebuilds. A clock that runs backwards forces a
            // rebuild.
            if (lastTick != Long.MIN_VALUE && now >= lastTick && now - lastTick < 5L) return bytes;
            lastTick = now;
            CompoundTag snapshot = new CompoundTag();
            save(snapshot, "items", machine.getInventorySlots(null));
            save(snapshot, "fluids", machine.getFluidTanks(null));
            save(snapshot, "chemicals", machine.getChemicalTanks(null));
            save(snapshot, "energy", machine.getEnergyContainers(null));
            // Unchanged snapshots keep their old encoding; an empty byte array forces the first
            // encode.
            if (!snapshot.equals(previous) || bytes.length == 0) {
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    NbtIo.write(snapshot, new DataOutputStream(output));
                    bytes = output.toByteArray();
                    previous = snapshot;
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
            return bytes;
        }

        private void save(CompoundTag root, String key, List<?> contents) {
            ListTag tags = new ListTag();
            for (int index = 0; index < contents.size(); index++) {
                Object content = contents.get(index);
                // Only enabled storages that can serialize themselves are written, each tagged
                // with its list index, so skipped entries do not shift later ones.
                if ((content instanceof NativeResourceStorage<?> exact && exact.parallelapi$isEnabled()
                    || content instanceof NativeEnergyStorage exactEnergy && exactEnergy.parallelapi$energyEnabled())
                    && content instanceof INBTSerializable<?> serializable) {
                    CompoundTag tag = new CompoundTag();
                    tag.putInt("index", index);
                    tag.put("data", serializable.serializeNBT(machine.getLevel().registryAccess()));
                    tags.add(tag);
                }
            }
            root.put(key, tags);
        }

        void set(byte[] data) {
            if (machine.getLevel() == null || data.length == 0) return;
            try {
                CompoundTag root = NbtIo.read(new DataInputStream(new ByteArrayInputStream(data)),
                    NbtAccounter.create(4 * 1024 * 1024));
                load(root, "items", machine.getInventorySlots(null));
                load(root, "fluids", machine.getFluidTanks(null));
                load(root, "chemicals", machine.getChemicalTanks(null));
                load(root, "energy", machine.getEnergyContainers(null));
                // The array is copied so later changes to the caller's array cannot alter the
                // cached bytes, and previous matches what was received.
                bytes = data.clone();
                previous = root;
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }

        private void load(CompoundTag root, String key, List<?> contents) {
            for (Tag raw : root.getList(key, Tag.TAG_COMPOUND)) {
                CompoundTag tag = (CompoundTag) raw;
                int index = tag.getInt("index");
                // Entries whose index is out of range or whose target cannot deserialize are
                // skipped; a valid target is loaded whether or not it is enabled locally.
                if (index >= 0 && index < contents.size()
                    && contents.get(index) instanceof INBTSerializable serializable) {
                    serializable.deserializeNBT(machine.getLevel().registryAccess(), tag.getCompound("data"));
                }
            }
        }
    }
}
