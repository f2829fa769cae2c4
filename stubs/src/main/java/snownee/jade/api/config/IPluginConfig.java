// Stand-in for Jade (snownee.jade): only the members the mod calls, written from its calls.
package snownee.jade.api.config;

public interface IPluginConfig {
}
