/*
 * Declares a generic event sink whose methods are Kotlin suspend functions in Java form, each
 * returning either its result or the coroutine suspension marker.
 */
package elnonix;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ResultSink<T> {

    Object emit(int subscriberId, T event, SkipReason reason, Continuation<? super Unit> $completion);

    Object emitFlagged(int subscriberId, T event, boolean success, int size, Continuation<? super Unit> $completion);

    /**
     * Completes with a Boolean rather than Unit, unlike every other method here.
     */
    Object tryEmit(int subscriberId, T event, int retryMs, int durationMs, Continuation<? super Boolean> $completion);

    Object send(int subscriberId, T event, StepResult result, Continuation<? super Unit> $completion);

    Object delay(long millis, Continuation<? super Unit> $completion);
}
