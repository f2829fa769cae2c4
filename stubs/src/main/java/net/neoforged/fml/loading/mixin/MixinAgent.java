// Stand-in for NeoForge 21.1's mixin launch (FML): the -javaagent that starts Mixin and transforms classes as they load.
package net.neoforged.fml.loading.mixin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * premain: Mixin is bootstrapped with {@link StandInMixinService}, the configs named by each
 * META-INF/neoforge.mods.toml ([[mixins]] config) are added, the environment is moved to INIT and DEFAULT,
 * and every class the application loader defines passes through Mixin's transformer. A failure there
 * (the JVM would swallow it) is recorded; {@link #verify()} throws on any, or on a mixin not applied.
 */
public final class MixinAgent implements ClassFileTransformer {
    private static final String SYNTHETIC = "org/spongepowered/asm/synthetic/";
    private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> CONFIGS = new ArrayList<>();
    private static volatile IMixinTransformer transformer;
    private static Method defineClass;
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        // ClassLoader.defineClass is opened to this agent, to define Mixin's synthetic classes beside their targets.
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class,
                ProtectionDomain.class);
        defineClass.setAccessible(true);
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = toml.openStream()) {
                List<Config> mixins = TomlFormat.instance().createParser().parse(in).getOrElse("mixins", List.of());
                for (Config mixin : mixins) CONFIGS.add(mixin.get("config"));
            }
        }
        CONFIGS.forEach(Mixins::addConfiguration);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = StandInMixinService.transformerFactory.createTransformer();
        inst.addTransformer(new MixinAgent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || redefined != null) return null;
        StandInMixinService.LOADED.add(name);
        // A class loaded while Mixin works on another stays as it is (were it a target, verify() reports it).
        if (busy.get() || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")) return null;
        busy.set(true);
        try {
            byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
            if (out == bytes) return null;
            defineSynthetic(loader, out);
            return out;
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            FAILURES.add(name + ": " + cause);
            System.err.println("[mixin] transforming " + name + " failed");
            e.printStackTrace();
            return null;
        } finally {
            busy.set(false);
        }
    }

    /** Mixin's generated classes (@ModifyArgs' Args) that a transformed class names are defined in its loader. */
    private static void defineSynthetic(ClassLoader loader, byte[] bytes) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int i = 1; i < reader.getItemCount(); i++) {
            int offset = reader.getItem(i);
            if (offset <= 0 || bytes[offset - 1] != 7) continue; // CONSTANT_Class
            String ref = reader.readUTF8(offset, buffer);
            if (ref == null || !ref.startsWith(SYNTHETIC) || StandInMixinService.LOADED.contains(ref)) continue;
            StandInMixinService.LOADED.add(ref);
            byte[] synthetic = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), ref.replace('/', '.'));
            defineClass.invoke(loader, ref.replace('/', '.'), synthetic, 0, synthetic.length, null);
        }
    }

    /**
     * Loads every class a mixin targets that has not loaded yet (Mixin's audit), then throws when a transform
     * failed or a mixin of the configs has not been applied. The loader calls it; without the agent it throws too.
     */
    public static void verify() {
        if (transformer == null)
            throw new IllegalStateException("mixins not applied: start the JVM with -javaagent:<host-stubs jar>");
        transformer.audit(MixinEnvironment.getCurrentEnvironment());
        Set<String> missing = new TreeSet<>();
        for (String config : CONFIGS) missing.addAll(declared(config));
        missing.removeAll(StandInMixinService.APPLIED);
        List<String> problems = new ArrayList<>(FAILURES);
        if (!missing.isEmpty()) problems.add("mixins not applied: " + missing);
        if (!problems.isEmpty()) throw new IllegalStateException("mixin failures:\n  " + String.join("\n  ", problems));
    }

    /** The mixins Mixin has applied, as "config:Mixin". */
    public static Set<String> applied() {
        return new TreeSet<>(StandInMixinService.APPLIED);
    }

    /** The mixins a config lists ("mixins" and, on this CLIENT side, "client"), as "config:Mixin". */
    private static Set<String> declared(String config) {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(config)) {
            if (in == null) throw new IllegalStateException("mixin config " + config + " not found");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Set<String> names = new TreeSet<>();
            for (String list : List.of("mixins", "client"))
                if (json.has(list)) json.getAsJsonArray(list).forEach(e -> names.add(config + ":" + e.getAsString()));
            return names;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
