/*
 * Converts a BigNumber to bytes by writing its NBT compound with NbtIo, and reads such bytes back.
 * encode clamps null and non-positive values to zero before writing. decode returns zero for null,
 * empty, unreadable or negative input instead of failing.
 */
package icu.kudikan.parallelapi.energy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Small NBT codec for sync boundaries that cannot serialize packet codecs.
 */
public final class BigNumberSync {

    private BigNumberSync() {
    }

    public static byte[] encode(BigNumber value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             DataOutputStream output = new DataOutputStream(bytes)) {
            NbtIo.write(BigNumberValues.nonNegative(value).toNBT(), output);
            output.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            // The method declares no checked exception, so a write failure is rethrown unchecked.
            throw new IllegalStateException("Unable to encode BigNumber sync value", exception);
        }
    }

    public static BigNumber decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return BigNumberValues.zero();
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            CompoundTag tag = NbtIo.read(input);
            // A null tag from NbtIo.read is read as zero instead of being passed to fromNBT.
            return tag == null ? BigNumberValues.zero() : BigNumberValues.nonNegative(BigNumber.fromNBT(tag));
        } catch (IOException | RuntimeException exception) {
            return BigNumberValues.zero();
        }
    }
}
