package unnamed;

/**
 * The process-wide registry the deferred-component channel looks up.
 */
public final class ChannelRegistry {
    private static final ChannelRegistry INSTANCE = new ChannelRegistry();

    public static ChannelRegistry getInstance() {
        return INSTANCE;
    }
}
