/*
 * Factory a returns null for null and otherwise a fresh n0 on every call, with no unwrapping
 * check; get only forwards to the held Supplier.
 */
package j$;

import java.util.function.Supplier;

/** Adapts a java.util.function.Supplier to the j$ supplier type. */
public final class n0 implements j$.util.function.W {

    final Supplier a;

    private n0(Supplier supplier) {
        this.a = supplier;
    }

    public static j$.util.function.W a(Supplier supplier) {
        if (supplier == null) {
            return null;
        }
        return new n0(supplier);
    }

    @Override // j$.util.function.W
    public final Object get() {
        return this.a.get();
    }
}
