/*
 * Mirror of l0 for the opposite direction: factory a unwraps an l0 back to the platform predicate
 * it holds, so converting a predicate there and back returns the same object.
 */
package j$;

import java.util.function.Predicate;

/** Adapts a j$.util.function.Predicate to java.util.function.Predicate. */
public final class m0 implements Predicate {

    final j$.util.function.Predicate a;

    private m0(j$.util.function.Predicate predicate) {
        this.a = predicate;
    }

    public static Predicate a(j$.util.function.Predicate predicate) {
        if (predicate == null) {
            return null;
        }
        return predicate instanceof l0 ? ((l0) predicate).a : new m0(predicate);
    }

    /**
     * Here and, or and negate run on the wrapped j$ predicate through its b, a and negate, then
     * convert the result back with a; a null argument converts to null.
     */
    @Override // java.util.function.Predicate
    public final Predicate and(Predicate predicate) {
        return a(this.a.b(l0.c(predicate)));
    }

    @Override // java.util.function.Predicate
    public final Predicate negate() {
        return a(this.a.negate());
    }

    @Override // java.util.function.Predicate
    public final Predicate or(Predicate predicate) {
        return a(this.a.a(l0.c(predicate)));
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return this.a.test(obj);
    }
}
