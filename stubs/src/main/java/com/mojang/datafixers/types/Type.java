// Stand-in for Mojang DataFixerUpper (com.mojang.datafixers): only the members the mod calls, written from its calls.
package com.mojang.datafixers.types;

public abstract class Type<A> {}
