// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * Translation contents looked up through I18n on every getString call, filling positional and
 * sequential % placeholders from the arguments.
 */
public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    private static String argString(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

    /** The loaded language's text for the key, else the fallback, else the key (which then lists its arguments), formatted with the arguments. */
    public String getString() {
        String entry = I18n.entry(key), template = entry != null ? entry : fallback != null ? fallback : key;
        if (template.indexOf('%') < 0) {
            if (args.length == 0 || entry != null) return template;
            StringBuilder sb = new StringBuilder(template).append('(');
            for (int i = 0; i < args.length; i++) sb.append(i > 0 ? ", " : "").append(argString(args[i]));
            return sb.append(')').toString();
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT.matcher(template);
        int next = 0, last = 0;
        while (m.find()) {
            sb.append(template, last, m.start());
            last = m.end();
            if ("%".equals(m.group(2))) { sb.append('%'); continue; }
            int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index past the arguments gives empty text here, and any letter is taken as a
            // placeholder, where Minecraft leaves the whole template unformatted.
            sb.append(idx >= 0 && idx < args.length ? argString(args[idx]) : "");
        }
        return sb.append(template.substring(last)).toString();
    }

    public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args); }

    public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
}
