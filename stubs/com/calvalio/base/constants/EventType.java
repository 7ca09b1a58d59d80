/*
 * Stand-in for the publisher base lib's event types.
 */
package com.calvalio.base.constants;

public enum EventType {
    API("api"),
    CLICK("click");

    private final String type;

    EventType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
