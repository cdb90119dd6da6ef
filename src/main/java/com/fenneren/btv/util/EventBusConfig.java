package com.fenneren.btv.util;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the default event bus, installed with our configuration.
 */
public final class EventBusConfig {

    /**
     * Singleton holder for the configured bus.
     */
    public static final EventBusConfig instance = new EventBusConfig();
    public static final EventBusConfig INSTANCE = instance;

    /* create our custom config for the event bus */
    public static final EventBus config = EventBus.builder()
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .throwSubscriberException(false)
            .installDefaultEventBus();

    /**
     * Private so the instance field is the only instance.
     */
    public static final EventBus bus = config;

    private EventBusConfig() {
    }

    /**
     * Same bus as EventBus.getDefault(), because installDefaultEventBus made it the default; that
     * call throws if a default already exists.
     */
    public static EventBus getConfig() {
        return config;
    }
}
