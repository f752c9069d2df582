/*
 * Stand-in for the Flutter host activity: it makes the engine's messenger, does the embedding's
 * own channel registrations (deferred components, the platform channel with its system UI
 * listener, key events), and lets the app register its channels in configureFlutterEngine.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import unnamed.keystore.AndroidKeyStoreProvider;

public abstract class BaseActivity extends Activity implements HandledCallback {
    public final EngineMessenger messenger = new EngineMessenger();
    public SystemChannel systemChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidKeyStoreProvider.install();
        new ZallatorBridge(messenger);
        systemChannel = new SystemChannel(messenger);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));
        configureFlutterEngine(messenger);
    }

    /** The app registers its own channels here. */
    public void configureFlutterEngine(MessageBus bus) {
    }

    /** Every key event goes to the Dart side as a JSON message on "flutter/keyevent". */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", event.getAction() == KeyEvent.ACTION_UP ? "keyup" : "keydown");
        message.put("keymap", "android");
        message.put("keyCode", event.getKeyCode());
        message.put("metaState", event.getMetaState());
        final ZallatorBridge codec = ZallatorBridge.TWO;
        messenger.send("flutter/keyevent", codec.encodeResult(message), new MessageReply() {
            @Override
            public void reply(ByteBuffer reply) {
                new ChannelHandler(new ChannelHandler(BaseActivity.this)).onMessageReply(codec.decodeMessage(reply));
            }
        });
        return true;
    }

    @Override
    public void onHandled(boolean handled) {
        Log.i("KeyEventChannel", "handled: " + handled);
    }
}
