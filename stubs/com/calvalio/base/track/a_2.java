/*
 * Stand-in for the publisher base lib's event parameters and their builder.
 */
package com.calvalio.base.track;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {
    public final Map<String, String> params;

    a_2(Map<String, String> params) {
        this.params = params;
    }

    public static class a_3 {
        private final Map<String, String> params = new LinkedHashMap<>();

        public a_3 a(String key, String value) {
            params.put(key, value);
            return this;
        }

        public a_2 a() {
            return new a_2(new LinkedHashMap<>(params));
        }
    }
}
