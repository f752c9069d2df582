/*
 * Checks the coroutine runtime pieces: channel receive iterators, the default worker dispatcher,
 * the batching task loop in CoroutineState, continuations, keyed contexts, collectFlow's suspend
 * and resume, and small helpers. Suspension is observed by passing SuspendRunner or Completion
 * objects and watching what their resumeWith receives. Each resume is recorded as the result and
 * the thread name in a queue.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoroutineRuntimeTest {
    /**
     * The empty context, used where no dispatcher or element matters.
     */
    static final CoroutineElement NONE = EmptyTaskContext.INSTANCE;

    /** A completion that records {result, thread name}. */
    static Completion into(CoroutineElement context, BlockingQueue<Object[]> got) {
        // Recording the thread name shows which dispatcher the resume ran on.
        return new Completion() {
            public void resumeWith(Object r) { got.add(new Object[] {r, Thread.currentThread().getName()}); }
            public CoroutineElement getContext() { return context; }
            public CallerFrame getCallerFrame() { return null; }
        };
    }

    @Test
    public void receiveIteratorTakesClosesOrSuspends() {
        BufferChannel ch = new BufferChannel();
        // Forty buffered items, then a normal close.
        for (int i = 0; i < 40; i++) ch.trySend(i);
        ch.close(null);
        ChannelReceiveIterator it = ch.iterator();
        for (int i = 0; i < 40; i++) {
            // A null continuation works here because the buffer already holds items or the close,
            // so hasNext answers without suspending.
            assertEquals(true, it.hasNext(null));
            assertEquals(i, it.receivedValue);
        }
        // After the last item, hasNext is false and receivedValue holds the CLOSED marker.
        assertEquals(false, it.hasNext(null));
        assertSame(ChannelConstants.CLOSED, it.receivedValue);
        // A closed channel refuses new sends.
        assertFalse(ch.trySend("after"));

        ch = new BufferChannel();
        ch.trySend("x");
        IOException boom = new IOException("boom");
        ch.close(boom);
        ChannelReceiveIterator failing = ch.iterator();
        // Items buffered before a close with a cause are still delivered; the cause is thrown only
        // once the buffer is empty.
        assertEquals(true, failing.hasNext(null));
        assertEquals("x", failing.receivedValue);
        assertSame(boom, assertThrows(IOException.class, () -> failing.hasNext(null)));

        ch = new BufferChannel();
        it = ch.iterator();
        SuspendRunner r = new SuspendRunner(into(NONE, new LinkedBlockingQueue<>()));
        // On an empty channel, hasNext with a runner returns SUSPENDED and parks the runner.
        assertSame(PendingContinuation.SUSPENDED, it.hasNext(r));
        ch.trySend("late");
        // The send resumes the parked runner at once, storing true as its result and the value in
        // receivedValue.
        assertEquals(true, r.result);
        assertEquals("late", it.receivedValue);
        SuspendRunner r2 = new SuspendRunner(into(NONE, new LinkedBlockingQueue<>()));
        assertSame(PendingContinuation.SUSPENDED, it.hasNext(r2));
        ch.close(boom);
        // Closing with a cause resumes a parked runner with a ClosedCause wrapping that cause.
        assertSame(boom, ((ClosedCause) r2.result).exception);
        assertSame(ChannelConstants.CLOSED, it.receivedValue);
    }

    @Test
    public void defaultDispatcherRunsBlocksOnNamedWorkers() throws Exception {
        DefaultDispatcher d = DefaultDispatcher.INSTANCE;
        Set<String> names = ConcurrentHashMap.newKeySet();
        CountDownLatch latch = new CountDownLatch(100);
        for (int i = 0; i < 100; i++) {
            // 100 blocks, each recording the name of the thread it ran on.
            d.dispatch(NONE, () -> {
                names.add(Thread.currentThread().getName());
                latch.countDown();
            });
        }
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        for (String n : names) assertTrue(n, n.matches("DefaultDispatcher-worker-\\d+"));
        // The worker count never exceeds the core pool size.
        assertTrue(names.size() <= SchedulerDefaults.corePoolSize);
        // The shared dispatcher cannot be closed.
        assertThrows(UnsupportedOperationException.class, d::close);
        assertEquals("Dispatchers.Default", d.toString());
        // Looking up the dispatcher key returns the dispatcher itself.
        assertSame(d, d.get(TaskDispatcher.companion));
    }

    @Test
    public void taskLoopRunsInOrderAndReposts() {
        List<Runnable> posted = new ArrayList<>();
        TaskDispatcher manual = new TaskDispatcher() {
            // Posts are collected instead of run, so each batch can be run by hand.
            public void dispatch(CoroutineElement c, Runnable b) { posted.add(b); }
        };
        CoroutineState state = new CoroutineState(manual, 1);
        List<Integer> ran = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            int n = i;
            // Task 5 throws, to show that one failure is logged and does not stop the rest.
            state.dispatch(state, () -> {
                if (n == 5) throw new IllegalStateException("task 5");
                ran.add(n);
            });
        }
        // Forty dispatches post only one runner while it has not yet run.
        assertEquals(1, posted.size());
        posted.remove(0).run();
        // The first run consumed 16 tasks, 15 recorded plus the failing task 5, then reposted
        // itself for the rest.
        assertEquals(15, ran.size());
        int runs = 1;
        for (; !posted.isEmpty(); runs++) posted.remove(0).run();
        // The 24 remaining tasks took two more runs, three in all, and the order stays 0 to 39
        // without 5.
        assertEquals(3, runs);
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 40; i++) if (i != 5) expected.add(i);
        assertEquals(expected, ran);
        // The failure was logged under the app's log tag together with its throwable.
        assertTrue(ShadowLog.getLogsForTag("Zallator").stream().anyMatch(l -> "task 5".equals(l.throwable.getMessage())));
        // Once the queue has drained, a new dispatch posts a fresh runner.
        state.dispatch(state, () -> {});
        assertEquals(1, posted.size());
    }

    @Test
    public void delegatingContinuationResumes() throws Exception {
        BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        Completion c = into(NONE, got);
        DelegatingContinuation dc = new DelegatingContinuation(NONE, c);
        IOException e = new IOException();
        // Completing with a FailedState resumes the completion with a ClosedCause holding the
        // exception.
        dc.complete(new FailedState(e));
        // A second completion is ignored, so the queue gets only one entry.
        dc.complete("again");
        assertSame(e, ((ClosedCause) got.take()[0]).exception);
        assertTrue(got.isEmpty());
        assertSame(c, dc.getCallerFrame());
        // With DefaultDispatcher in the completion's context, resumeWith is dispatched to a worker
        // thread rather than run on the caller.
        new DelegatingContinuation(NONE, into(DefaultDispatcher.INSTANCE, got)).resumeWith("v");
        Object[] v = got.poll(10, TimeUnit.SECONDS);
        assertEquals("v", v[0]);
        assertTrue((String) v[1], ((String) v[1]).startsWith("DefaultDispatcher-worker-"));
    }

    @Test
    public void keyedElementsFormContexts() {
        TaskContextKey k1 = new TaskContextKey() {}, k2 = new TaskContextKey() {};
        KeyedContextElement e1 = new KeyedContextElement(k1) {}, e2 = new KeyedContextElement(k2) {};
        // A single element answers its own key and gives null for others; removing its key gives
        // the empty context.
        assertSame(e1, e1.get(k1));
        assertNull(e1.get(k2));
        assertSame(EmptyTaskContext.INSTANCE, e1.minusKey(k1));
        assertSame(e1, e1.minusKey(k2));
        // Combining two keyed elements gives a context where each key finds its element, and
        // removing one leaves the other.
        CoroutineElement both = e1.plus(e2);
        assertSame(e2, both.get(k2));
        assertSame(e1, both.minusKey(k2));
        // fold visits the elements in the order they were added.
        assertEquals(List.of(e1, e2), both.fold(new ArrayList<>(), (a, x) -> { ((List) a).add(x); return a; }));
        KeyedContextElement e1b = new KeyedContextElement(k1) {};
        // Adding an element whose key is already present replaces the old one.
        assertSame(e1b, both.plus(e1b).get(k1));
    }

    @Test
    public void collectFlowSuspendsAndIsReentered() {
        BufferChannel ch = new BufferChannel();
        ch.trySend("a");
        List<Object> emitted = new ArrayList<>();
        BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        // Item a is emitted before the empty channel makes collectFlow suspend.
        assertSame(PendingContinuation.SUSPENDED, Utils.collectFlow((FlowOwner) emitted::add, ch, false, into(NONE, got)));
        // The send resumes the runner synchronously under the empty context, so b is emitted
        // before trySend returns.
        ch.trySend("b");
        assertEquals(List.of("a", "b"), emitted);
        // The completion is not called while the channel stays open.
        assertTrue(got.isEmpty());
        ch.close(null);
        // A normal close finishes the collection, and the completion receives null.
        assertNull(got.poll()[0]);

        SuspendRunner sr = new SuspendRunner(into(NONE, got));
        // Label 2 is not a suspension point that collectFlow knows.
        sr.label = 2;
        // invokeSuspend stores the result and sets the sign bit before re-entering collectFlow,
        // which then rejects label 2.
        assertThrows(IllegalStateException.class, () -> sr.invokeSuspend("r"));
        assertEquals("r", sr.result);
        assertEquals(0x80000002, sr.label);
    }

    @Test
    public void smallHelpers() {
        // A sequence whose iterator may be taken only once; the second request fails.
        OnceSequence once = new OnceSequence(() -> List.of(1, 2).iterator());
        Iterator i = once.iterator();
        assertEquals(List.of(1, 2), List.of(i.next(), i.next()));
        assertEquals("This sequence can be consumed only once.", assertThrows(IllegalStateException.class, once::iterator).getMessage());
        // RemovedItem prints its node's content inside Removed[...].
        assertEquals("Removed[N]", new RemovedItem(new QueueNode("N")).toString());
        // A ValueBuffer of size 3 starts with both arrays holding three nulls.
        ValueBuffer vb = new ValueBuffer(3, null);
        assertArrayEquals(new Object[3], vb.values);
        assertArrayEquals(new Object[3], vb.handles);
    }

    @Test
    public void indexedIteratorWalksAndRemoves() {
        // Only the dispatcher's entries store is used, so messenger, codec and the last argument
        // are null.
        MethodDispatcher md = new MethodDispatcher(null, "t", null, null);
        EntryStore s = (EntryStore) md.entries;
        s.put("a", 1);
        s.put("b", 2);
        s.put("c", 3);
        // Kind 0 walks keys and kind 1 walks values, as the last check shows.
        IndexedIterator it = new IndexedIterator(md, 0);
        assertEquals("a", it.next());
        assertEquals("b", it.next());
        // remove drops the last returned entry, b; a second remove with no next in between throws.
        it.remove();
        assertThrows(IllegalStateException.class, it::remove);
        assertEquals("c", it.next());
        assertEquals(2, s.size);
        // Removal compacts the store, moving c up so keys a and c fill the first two slots.
        assertEquals(List.of("a", "c"), Arrays.asList(s.keys).subList(0, 2));
        assertEquals(1, new IndexedIterator(md, 1).next());
    }

    @Test
    public void asyncHandlerAndHandlerDispatcher() {
        // The handler is bound to the main looper and marks the messages sent through it as
        // asynchronous.
        Handler h = AsyncHandler.createAsyncHandler(Looper.getMainLooper());
        assertSame(Looper.getMainLooper(), h.getLooper());
        Message m = Message.obtain();
        h.sendMessage(m);
        assertTrue(m.isAsynchronous());
        // Built with true, needsDispatch is false; built with false, blocks are posted to the
        // handler.
        assertFalse(new HandlerDispatcher(h, true).needsDispatch());
        HandlerDispatcher posting = new HandlerDispatcher(h, false);
        assertTrue(posting.needsDispatch());
        List<String> ran = new ArrayList<>();
        posting.dispatch(NONE, () -> ran.add("run"));
        // The posted block waits until the main looper is idled.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("run"), ran);
    }
}
