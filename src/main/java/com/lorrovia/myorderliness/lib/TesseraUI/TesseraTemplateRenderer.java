package com.lorrovia.myorderliness.lib.TesseraUI;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Builds a {@link TesseraTemplate} into a panel tree.
 *
 * <p>Nodes: {"type": "column"|"row"|"list"|"label"|"button"|"input", ...}. Common keys: "if" (binding
 * name, "!" negates; the node is left out unless the value is set and not "", "false" or "0"), "w",
 * "h", "class" (a template style), "bg", "hover", "color" (#RRGGBB or #AARRGGBB). Panels: "children",
 * "gap", "padding", "border", "borderColor"; in a row, children without "w" share the width left over.
 * "list" repeats "item" count times, count read from the binding named by "count". Labels and buttons:
 * "text", "size"; buttons: "onClick" (a handler name); inputs: "id", "placeholder", "maxLength",
 * "onChange", "onSubmit" (input handler, else a plain handler).
 *
 * <p>"{name}" in any string is replaced by the binding "name.i" inside a list at row i, else "name".
 */
public final class TesseraTemplateRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern VAR = Pattern.compile("\\{([^{}]+)}");

    private TesseraTemplateRenderer() {
    }

    /** The built panel, laid out at (x, y, w, h); null (logged) when the template is missing or bad. */
    public static TesseraPanel build(TesseraTemplate template, TesseraModel model, Map<String, Runnable> handlers,
                                     Map<String, Consumer<String>> inputHandlers,
                                     Map<String, TesseraInputState> inputStates, int x, int y, int w, int h) {
        if (template == null) return null;
        try {
            Builder b = new Builder(model, handlers, inputHandlers, inputStates, template.json.getAsJsonObject("styles"));
            if (!(b.node(template.json.getAsJsonObject("root"), w) instanceof TesseraPanel panel)) {
                throw new IllegalArgumentException("root must be a shown column, row or list");
            }
            panel.x = x;
            panel.y = y;
            panel.setSize(w, h);
            panel.layout();
            return panel;
        } catch (RuntimeException e) {
            LOGGER.error("[TesseraUI] template {} failed to build", template.id, e);
            return null;
        }
    }

    private static final class Builder {
        private final TesseraModel model;
        private final Map<String, Runnable> handlers;
        private final Map<String, Consumer<String>> inputHandlers;
        private final Map<String, TesseraInputState> inputStates;
        private final JsonObject styles;
        /** Row index inside a list, -1 outside. */
        private int index = -1;

        Builder(TesseraModel model, Map<String, Runnable> handlers, Map<String, Consumer<String>> inputHandlers,
                Map<String, TesseraInputState> inputStates, JsonObject styles) {
            this.model = model;
            this.handlers = handlers != null ? handlers : Map.of();
            this.inputHandlers = inputHandlers != null ? inputHandlers : Map.of();
            this.inputStates = inputStates;
            this.styles = styles != null ? styles : new JsonObject();
        }

        /** The element for node n at width w, or null when its "if" fails. */
        TesseraElement node(JsonObject n, int w) {
            if (!shown(n)) return null;
            String type = str(n, "type", "column");
            int width = num(n, "w", w);
            String className = sub(str(n, "class", ""));
            JsonObject cls = styles.has(className) ? styles.getAsJsonObject(className) : new JsonObject();
            switch (type) {
                case "column", "row", "list" -> {
                    return panel(n, type, width, cls);
                }
                case "label" -> {
                    return new TesseraLabel(0, 0, width, num(n, "h", 10), sub(str(n, "text", "")))
                            .color(color(n, cls, "color", 0xFFE6D7C0)).fontSize(num(n, "size", 7))
                            .textAlign(str(n, "align", "left")).clipOverflow(true);
                }
                case "button" -> {
                    TesseraButton b = new TesseraButton(0, 0, width, num(n, "h", 14)).label(sub(str(n, "text", "")));
                    String name = sub(str(n, "onClick", ""));
                    if (handlers.containsKey(name)) b.onClick(handlers.get(name));
                    if (has(n, cls, "bg")) b.bgColor(color(n, cls, "bg", 0));
                    if (has(n, cls, "hover")) b.hoverBgColor(color(n, cls, "hover", 0));
                    return b;
                }
                case "input" -> {
                    String id = sub(str(n, "id", ""));
                    TesseraInputState st = inputStates != null
                            ? inputStates.computeIfAbsent(id, k -> new TesseraInputState()) : new TesseraInputState();
                    TesseraInput in = new TesseraInput(0, 0, width, num(n, "h", 14)).state(st).inputId(id)
                            .maxLength(num(n, "maxLength", 32)).padding(3, 3).font(null, num(n, "size", 7))
                            .placeholder(sub(str(n, "placeholder", "")));
                    Consumer<String> change = inputHandler(n, "onChange"), submit = inputHandler(n, "onSubmit");
                    if (change != null) in.onChange(change);
                    if (submit != null) in.onSubmit(submit);
                    return in;
                }
                default -> throw new IllegalArgumentException("unknown node type " + type);
            }
        }

        private TesseraPanel panel(JsonObject n, String type, int w, JsonObject cls) {
            boolean row = type.equals("row");
            int pad = num(n, "padding", 0), bw = num(n, "border", 0), gap = num(n, "gap", 2);
            TesseraPanel p = (row ? TesseraPanel.row(0, 0, w, 0) : TesseraPanel.column(0, 0, w, 0)).padding(pad).gap(gap);
            if (has(n, cls, "bg")) p.background(color(n, cls, "bg", 0));
            if (bw > 0) p.border(bw, color(n, cls, "borderColor", 0xFFA0642C));
            int inner = w - 2 * (pad + bw);
            if (type.equals("list")) {
                int count;
                try {
                    count = Integer.parseInt(lookup(str(n, "count", "")));
                } catch (NumberFormatException e) {
                    count = 0;
                }
                int outer = index;
                for (int i = 0; i < count; i++) {
                    index = i;
                    add(p, node(n.getAsJsonObject("item"), inner));
                }
                index = outer;
            } else if (n.has("children")) {
                List<JsonObject> kids = new ArrayList<>();
                for (JsonElement e : n.getAsJsonArray("children")) {
                    if (shown(e.getAsJsonObject())) kids.add(e.getAsJsonObject());
                }
                // In a row, children without "w" split what the fixed ones and the gaps leave.
                int fixed = gap * Math.max(0, kids.size() - 1), flex = 0;
                for (JsonObject k : kids) {
                    if (k.has("w")) fixed += k.get("w").getAsInt();
                    else flex++;
                }
                int flexW = flex > 0 ? Math.max(0, (inner - fixed) / flex) : 0;
                for (JsonObject k : kids) add(p, node(k, row ? flexW : inner));
            }
            p.setSize(w, num(n, "h", p.fitContentHeight()));
            return p;
        }

        private static void add(TesseraPanel p, TesseraElement e) {
            if (e != null) p.add(e);
        }

        private Consumer<String> inputHandler(JsonObject n, String key) {
            String name = sub(str(n, key, ""));
            if (inputHandlers.containsKey(name)) return inputHandlers.get(name);
            Runnable r = handlers.get(name);
            return r == null ? null : s -> r.run();
        }

        private boolean shown(JsonObject n) {
            if (!n.has("if")) return true;
            String cond = n.get("if").getAsString();
            boolean neg = cond.startsWith("!");
            String v = lookup(neg ? cond.substring(1) : cond);
            return (!v.isEmpty() && !v.equals("false") && !v.equals("0")) != neg;
        }

        /** "name.i" inside a list row i, falling back to "name"; "" when unbound. */
        private String lookup(String name) {
            String v = index >= 0 ? model.get(name + "." + index) : null;
            if (v == null) v = model.get(name);
            return v == null ? "" : v;
        }

        private String sub(String s) {
            Matcher m = VAR.matcher(s);
            StringBuilder out = new StringBuilder();
            while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(lookup(m.group(1))));
            return m.appendTail(out).toString();
        }

        private static String str(JsonObject n, String key, String def) {
            return n.has(key) ? n.get(key).getAsString() : def;
        }

        private static int num(JsonObject n, String key, int def) {
            return n.has(key) ? n.get(key).getAsInt() : def;
        }

        private static boolean has(JsonObject n, JsonObject cls, String key) {
            return n.has(key) || cls.has(key);
        }

        /** Node key first, then its class; "#RRGGBB" is opaque, "#AARRGGBB" carries alpha. */
        private static int color(JsonObject n, JsonObject cls, String key, int def) {
            String s = n.has(key) ? n.get(key).getAsString() : cls.has(key) ? cls.get(key).getAsString() : null;
            if (s == null) return def;
            long v = Long.parseLong(s.substring(1), 16);
            return (int) (s.length() == 7 ? v | 0xFF000000L : v);
        }
    }
}
