package com.torsavia.hijikatakun;

import java.util.HashMap;

/**
 * Message posted on the default EventBus: its name says what to show, its data holds the texts.
 */
public class EventBusMessage {
    public String name;
    /**
     * Raw map. Readers fetch values by key and turn them into text with String.valueOf.
     */
    public HashMap data;

    public EventBusMessage(String name, HashMap data) {
        this.name = name;
        this.data = data;
    }
}
