// Stand-in for NeoForge 21.1 (net.neoforged.fml): only the members the mod calls, written from its calls.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
