// Stand-in for Mojang DataFixerUpper (com.mojang.serialization): only the members the mod calls, written from its calls.
package com.mojang.serialization;

import java.util.function.Function;

public abstract class MapCodec<A> {
    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) { return new MapCodec<>() {}; }
}
