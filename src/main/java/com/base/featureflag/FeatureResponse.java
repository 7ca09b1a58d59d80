/*
 * Plain holder for the parsed flag response: getData and getDataMap return whatever parsing filled
 * in, or null where the JSON had no such part.
 */
package com.base.featureflag;

import java.util.Map;

/**
 * The flag service's answer: {"data":{"dataMap":{"key":"value"}}}.
 */
public class FeatureResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private Map<String, String> dataMap;

        public Map<String, String> getDataMap() {
            return dataMap;
        }
    }
}
