/*
 * Binds a channel name on a MessageBus to a codec. setCallHandler installs a bus handler that
 * decodes each incoming call, gives it to the CallHandler with a fresh ResultCallback, and encodes
 * whatever answer the handler gives into that message's reply. invokeMethod works the other way:
 * it encodes a call, then maps the reply bytes to success, error or notImplemented. Separately, an
 * EntryStore of parallel key and value arrays is read and compacted by index.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * A named method channel on a MessageBus: incoming calls go to the call handler, outgoing calls are
 * sent with invokeMethod. Its entries can be walked with IndexedIterator.
 */
public final class MethodDispatcher {
    public final MessageBus bus;
    public final String name;
    public final EnvelopeCodec codec;
    /**
     * Declared as Object, so the entry methods have to cast it back to EntryStore.
     */
    public final Object entries = new EntryStore();

    public MethodDispatcher(MessageBus bus, String name, EnvelopeCodec codec, Object taskQueue) {
        this.bus = bus;
        this.name = name;
        this.codec = codec;
    }

    /** A null handler unregisters the channel. */
    public void setCallHandler(final CallHandler handler) {
        if (handler == null) {
            // Clearing the handler on the bus drops the previous handler.
            bus.setMessageHandler(name, null);
            return;
        }
        bus.setMessageHandler(name, new MessageBus.MessageHandler() {
            @Override
            public void onMessage(ByteBuffer message, final MessageReply reply) {
                try {
                    // The ResultCallback is created for each message and captures that message's
                    // reply.
                    handler.onMethodCall(codec.decodeMethodCall(message), new ResultCallback() {
                        @Override
                        public void success(Object result) {
                            reply.reply(codec.encodeSuccessEnvelope(result));
                        }

                        @Override
                        public void error(String code, String errorMessage, Object details) {
                            reply.reply(codec.encodeErrorEnvelopeWithDetails(code, errorMessage, details));
                        }

                        @Override
                        public void notImplemented() {
                            // A null reply tells the sender the method is unknown. invokeMethod
                            // maps a null reply back to notImplemented.
                            reply.reply(null);
                        }
                    });
                } catch (RuntimeException e) {
                    // A RuntimeException thrown synchronously while decoding or inside the handler
                    // becomes an error envelope with code "error", so the sender still gets an
                    // answer.
                    reply.reply(codec.encodeErrorEnvelopeWithDetails("error", e.getMessage(), null));
                }
            }
        });
    }

    /** The callback, when given, gets the decoded envelope; no reply means notImplemented. */
    public void invokeMethod(String method, Object arguments, final ResultCallback callback) {
        // Without a callback, no reply object is passed, so any answer is dropped.
        bus.send(name, codec.encodeMethodCall(new CallRecord(method, arguments)), callback == null ? null
                : new MessageReply() {
                    @Override
                    public void reply(ByteBuffer reply) {
                        if (reply == null) {
                            callback.notImplemented();
                            return;
                        }
                        Object result;
                        try {
                            // A decoded error envelope is expected to arrive as a
                            // PlatformException, whose code, message and details are passed to
                            // callback.error.
                            result = codec.decodeEnvelope(reply);
                        } catch (PlatformException e) {
                            callback.error(e.code, e.getMessage(), e.details);
                            return;
                        }
                        callback.success(result);
                    }
                });
    }

    /** Mode 0 gives the key at index, mode 1 the value. */
    public Object entryAt(int index, int mode) {
        EntryStore store = (EntryStore) entries;
        // Any mode other than 0 reads the value array. Slots at or beyond size hold null.
        return mode == 0 ? store.keys[index] : store.values[index];
    }

    /** Removes one entry, shifting the later ones down. */
    public void removeAt(int index) {
        EntryStore store = (EntryStore) entries;
        // Counts the entries after index. For example, with size 5 and index 1, three entries (2,
        // 3 and 4) move down to 1, 2 and 3.
        int moved = store.size - index - 1;
        System.arraycopy(store.keys, index + 1, store.keys, index, moved);
        System.arraycopy(store.values, index + 1, store.values, index, moved);
        store.size--;
        // Clearing the vacated last slot releases its references.
        store.keys[store.size] = null;
        store.values[store.size] = null;
    }
}
