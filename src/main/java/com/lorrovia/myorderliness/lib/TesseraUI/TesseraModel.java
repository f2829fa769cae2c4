package com.lorrovia.myorderliness.lib.TesseraUI;

import java.util.Map;

/** Binding lookup for templates: key to string value, null when unbound. */
@FunctionalInterface
public interface TesseraModel {
    String get(String key);

    static TesseraModel of(Map<String, String> values) {
        return values::get;
    }
}
