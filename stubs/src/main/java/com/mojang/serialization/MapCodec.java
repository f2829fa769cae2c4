// Stand-in for Mojang DataFixerUpper (com.mojang.serialization): only the members the mod calls, written from its calls.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Reads a value from the fields of a JSON object (the stand-in decodes plain JSON, not through DynamicOps). */
    public A decode(JsonObject json) { throw new UnsupportedOperationException(getClass().getName() + " does not decode"); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public S decode(JsonObject json) { return to.apply(self.decode(json)); }
        };
    }
}
