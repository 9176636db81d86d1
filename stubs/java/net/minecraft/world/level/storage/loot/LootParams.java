// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: only its Builder, which carries the
// parameters (block state, block entity) of a drop.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    private LootParams() {}

    public static class Builder {
        private final Level level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        /**
         * This stub takes any Level, client side too; Minecraft's builder requires a ServerLevel.
         */
        public Builder(Level level) { this.level = level; }

        public Level getLevel() { return level; }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, java.util.Objects.requireNonNull(value, param.toString()));
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParam<T> param, T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(LootContextParam<T> param) { return (T) params.get(param); }
    }
}
