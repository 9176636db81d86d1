// Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber: a class whose static @SubscribeEvent
// methods the host registers on the mod or game bus, on the given sides.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** Sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        /** The game bus, {@code NeoForge.EVENT_BUS}. */
        GAME,
        /** The mod's own bus, the one given to its constructor. */
        MOD
    }
}
