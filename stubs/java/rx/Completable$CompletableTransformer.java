// Compatibility stand-in: rxlifecycle 0.6.1 was built against RxJava 1.1, whose
// Completable.CompletableTransformer RxJava 1.3 renamed Completable.Transformer. Its lifecycle
// transformers name this type, so it must exist for them to load; the app binds no Completable.
package rx;

import rx.functions.Func1;

public interface Completable$CompletableTransformer extends Func1<Completable, Completable> {
}
