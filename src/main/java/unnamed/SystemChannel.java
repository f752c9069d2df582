/*
 * Creates the method channel for platform messages on the given bus.
 */
package unnamed;

/**
 * The "flutter/platform" channel, with the JSON method codec.
 */
public final class SystemChannel {
    public final Object channel;

    public SystemChannel(MessageBus bus) {
        // ZallatorBridge.ONE is the codec this channel encodes and decodes with.
        this.channel = new MethodDispatcher(bus, "flutter/platform", ZallatorBridge.ONE, null);
    }
}
