/*
 * Conversion goes through c, which hands back the original j$ predicate when given an m0. Repeated
 * crossings between the two predicate types therefore never stack wrappers.
 */
package j$;

import j$.util.function.Predicate;

/** Adapts a java.util.function.Predicate to j$.util.function.Predicate. */
public final class l0 implements Predicate {

    final java.util.function.Predicate a;

    private l0(java.util.function.Predicate predicate) {
        this.a = predicate;
    }

    public static Predicate c(java.util.function.Predicate predicate) {
        if (predicate == null) {
            return null;
        }
        // Example: an m0 holding j$ predicate q yields q itself, not an l0 around an m0 around q.
        return predicate instanceof m0 ? ((m0) predicate).a : new l0(predicate);
    }

    /**
     * Method a is the or-combinator and b the and-combinator: the argument is turned into a
     * platform predicate by m0.a, combined on the platform side, then re-adapted by c.
     */
    @Override // j$.util.function.Predicate
    public final Predicate a(Predicate predicate) {
        return c(this.a.or(m0.a(predicate)));
    }

    @Override // j$.util.function.Predicate
    public final Predicate b(Predicate predicate) {
        return c(this.a.and(m0.a(predicate)));
    }

    @Override // j$.util.function.Predicate
    public final Predicate negate() {
        return c(this.a.negate());
    }

    @Override // j$.util.function.Predicate
    public final boolean test(Object obj) {
        return this.a.test(obj);
    }
}
