/*
 * Wraps a platform BinaryOperator for code that expects the j$ q type: apply forwards both
 * operands unchanged, and the factory returns null for null.
 */
package j$;

import j$.util.function.BiFunction;
import j$.util.function.Function;

import java.util.function.BinaryOperator;

/** Adapts a java.util.function.BinaryOperator to the j$ binary operator type. */
public final class y implements j$.util.function.q {

    final BinaryOperator a;

    private y(BinaryOperator binaryOperator) {
        this.a = binaryOperator;
    }

    public static j$.util.function.q a(BinaryOperator binaryOperator) {
        if (binaryOperator == null) {
            return null;
        }
        return new y(binaryOperator);
    }

    /**
     * The follow-up function is converted with M.a and composed on the platform side. The
     * resulting BiFunction is converted back with x.a, so callers get a j$ BiFunction rather than
     * a y.
     */
    @Override // j$.util.function.q
    public final BiFunction andThen(Function function) {
        return x.a(this.a.andThen(M.a(function)));
    }

    @Override // j$.util.function.q
    public final Object apply(Object obj, Object obj2) {
        return this.a.apply(obj, obj2);
    }
}
