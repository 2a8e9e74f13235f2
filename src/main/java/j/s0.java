/*
 * Lets a platform Collector be handed to code expecting the j$ collector type m1. Each accessor
 * adapts the matching Collector function on every call: supplier via n0, combiner via y,
 * accumulator via v.b and finisher via L.a. Repeated calls therefore yield new wrappers around the
 * same underlying functions.
 */
package j$;

import j$.util.function.BiConsumer;
import j$.util.function.Function;
import j$.util.stream.m1;

import java.util.Set;
import java.util.stream.Collector;

/** Adapts a java.util.stream.Collector to the j$ collector type. */
public final class s0 implements m1 {

    final Collector a;

    private s0(Collector collector) {
        this.a = collector;
    }

    public static m1 e(Collector collector) {
        if (collector == null) {
            return null;
        }
        return new s0(collector);
    }

    @Override // j$.util.stream.m1
    public final BiConsumer a() {
        return v.b(this.a.accumulator());
    }

    @Override // j$.util.stream.m1
    public final j$.util.function.q b() {
        return y.a(this.a.combiner());
    }

    @Override // j$.util.stream.m1
    public final j$.util.function.W c() {
        return n0.a(this.a.supplier());
    }

    @Override // j$.util.stream.m1
    public final Function d() {
        return L.a(this.a.finisher());
    }

    /**
     * The characteristics Set is returned exactly as the wrapped Collector gives it, with no
     * conversion.
     */
    @Override // j$.util.stream.m1
    public final Set characteristics() {
        return this.a.characteristics();
    }
}
