// Stand-in for Mojang's MapCodec: an opaque codec token (blocks return one from codec()).
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(Supplier<A> value) { return new MapCodec<>() {}; }
}
