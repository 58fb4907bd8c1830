/*
 * Adds wait-or-fail helpers to a bounded LinkedBlockingDeque: each waits up to 10 seconds to take
 * from the head or insert at either end, and throws RuntimeException when the time runs out.
 * Callers therefore need no null or boolean checks, and an interrupt during the wait is rethrown
 * as the original InterruptedException.
 */
package com.camera.android.engine.base.ogles.render;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * スレッドセーフ化されたLinkedBlockingDequeです。
 * @param <E> 保持するクラス
 */
public class WorkQueue<E> extends LinkedBlockingDeque<E>{
    /**
     * 指定した容量のキューを作成。
     * @param size キューサイズ
     */
    public WorkQueue( int size ) {
        super(size);
    }

    /**
     * 10秒でtimeoutしてnullが返ったら例外を投げる。
     * @return 先頭の要素
     */
    public E pollOrThrow() {
        try {
            // Null here means the deque stayed empty for the whole 10 seconds; size() goes into
            // the message for the log.
            E work = pollFirst(10, TimeUnit.SECONDS);
            if (work == null) {
                throw new RuntimeException("polling(get) failed sec:10 size:" + this.size());
            }
            return work;
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 10秒でtimeoutしてfalseが返ったら例外を投げる。
     * @param work 末尾に追加する要素
     */
    public void offerLastOrThrow(E work) {
        try {
            // False means the deque stayed full for the whole wait.
            boolean ret = offerLast(work, 10, TimeUnit.SECONDS);
            if (!ret) {
                throw new RuntimeException("offer(put) failed sec:10 size:" + size());
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 10秒でtimeoutしてfalseが返ったら例外を投げる。
     * @param work 先頭に追加する要素
     */
    public void offerFirstOrThrow(E work) {
        try {
            // Inserting at the head means this item is taken before those already waiting.
            boolean ret = offerFirst(work, 10, TimeUnit.SECONDS);
            if (!ret) {
                throw new RuntimeException("offer(put) failed sec:10 size:" + size());
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * チェック例外をラップせずにそのまま投げ直す。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked InterruptedException leave methods with no throws
        // clause; the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
