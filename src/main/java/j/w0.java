/*
 * Presents a j$ stream through the platform Stream interface by forwarding every call to the
 * wrapped stream a. Function arguments are converted to j$ types on the way in, for example
 * predicates by l0.c, suppliers by n0.a and collectors by s0.e. Stream results are rewrapped on
 * the way out, so a pipeline started on a w0 keeps returning w0 objects while the real work stays
 * in the j$ stream. Counts, arrays and iterators come back directly.
 */
package j$;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.BaseStream;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Adapts a j$.util.stream.Stream to java.util.stream.Stream. */
public final class w0 implements Stream {

    final j$.util.stream.Stream a;

    private w0(j$.util.stream.Stream stream) {
        this.a = stream;
    }

    /**
     * Null maps to null, and any other stream gets a fresh wrapper; there is no unwrapping check
     * here, unlike l0 and m0.
     */
    public static Stream c(j$.util.stream.Stream stream) {
        if (stream == null) {
            return null;
        }
        return new w0(stream);
    }

    /**
     * The match methods and filter convert the predicate with l0.c, so a predicate that is itself
     * an m0 reaches the j$ stream as its original j$ predicate. Example: filter on an m0 holding q
     * calls R with q directly.
     */
    @Override // java.util.stream.Stream
    public final boolean allMatch(Predicate predicate) {
        return this.a.X(l0.c(predicate));
    }

    @Override // java.util.stream.Stream
    public final boolean anyMatch(Predicate predicate) {
        return this.a.a(l0.c(predicate));
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        this.a.close();
    }

    /**
     * The supplier is converted with n0.a and both BiConsumers with v.b before the wrapped
     * stream's m receives them.
     */
    @Override // java.util.stream.Stream
    public final Object collect(Supplier supplier, BiConsumer biConsumer, BiConsumer biConsumer2) {
        return this.a.m(n0.a(supplier), v.b(biConsumer), v.b(biConsumer2));
    }

    /**
     * The Collector is adapted by s0.e, which adapts each of its functions only when the j$ side
     * asks for it.
     */
    @Override // java.util.stream.Stream
    public final Object collect(Collector collector) {
        return this.a.W(s0.e(collector));
    }

    @Override // java.util.stream.Stream
    public final long count() {
        return this.a.count();
    }

    /**
     * Each intermediate operation returns a new w0 around the j$ result. The field is final, so
     * the old wrapper never changes and callers must use the returned stream.
     */
    @Override // java.util.stream.Stream
    public final Stream distinct() {
        return c(this.a.distinct());
    }

    @Override // java.util.stream.Stream
    public final Stream filter(Predicate predicate) {
        return c(this.a.R(l0.c(predicate)));
    }

    /**
     * findAny, findFirst, max, min and one-argument reduce all route the j$ result through
     * j$.util.z.a to produce the platform Optional.
     */
    @Override // java.util.stream.Stream
    public final Optional findAny() {
        return j$.util.z.a(this.a.findAny());
    }

    @Override // java.util.stream.Stream
    public final Optional findFirst() {
        return j$.util.z.a(this.a.findFirst());
    }

    @Override // java.util.stream.Stream
    public final Stream flatMap(Function function) {
        return c(this.a.r(L.a(function)));
    }

    /**
     * Primitive flat-maps convert the function with L.a and pass the j$ result to t0.c, u0.c or
     * v0.c to match the DoubleStream, IntStream or LongStream return type.
     */
    @Override // java.util.stream.Stream
    public final DoubleStream flatMapToDouble(Function function) {
        return t0.c(this.a.C(L.a(function)));
    }

    @Override // java.util.stream.Stream
    public final IntStream flatMapToInt(Function function) {
        return u0.c(this.a.h(L.a(function)));
    }

    @Override // java.util.stream.Stream
    public final LongStream flatMapToLong(Function function) {
        return v0.c(this.a.Y(L.a(function)));
    }

    @Override // java.util.stream.Stream
    public final void forEach(Consumer consumer) {
        this.a.forEach(z.a(consumer));
    }

    /**
     * forEachOrdered calls the j$ method j, not forEach; both receive the consumer after z.a
     * conversion.
     */
    @Override // java.util.stream.Stream
    public final void forEachOrdered(Consumer consumer) {
        this.a.j(z.a(consumer));
    }

    @Override // java.util.stream.BaseStream, java.util.stream.Stream
    public final boolean isParallel() {
        return this.a.isParallel();
    }

    /**
     * The iterator, like toArray and count, comes straight from the wrapped stream without
     * conversion.
     */
    @Override // java.util.stream.BaseStream, java.util.stream.Stream
    public final Iterator iterator() {
        return this.a.iterator();
    }

    @Override // java.util.stream.Stream
    public final Stream limit(long maxSize) {
        return c(this.a.limit(maxSize));
    }

    @Override // java.util.stream.Stream
    public final Stream map(Function function) {
        return c(this.a.p(L.a(function)));
    }

    @Override // java.util.stream.Stream
    public final DoubleStream mapToDouble(ToDoubleFunction toDoubleFunction) {
        return t0.c(this.a.k0(o0.b(toDoubleFunction)));
    }

    @Override // java.util.stream.Stream
    public final IntStream mapToInt(ToIntFunction toIntFunction) {
        return u0.c(this.a.o(p0.b(toIntFunction)));
    }

    @Override // java.util.stream.Stream
    public final LongStream mapToLong(ToLongFunction toLongFunction) {
        return v0.c(this.a.h0(q0.b(toLongFunction)));
    }

    /**
     * The Comparator is passed unconverted, so max, min and sorted share the caller's comparator
     * object.
     */
    @Override // java.util.stream.Stream
    public final Optional max(Comparator comparator) {
        return j$.util.z.a(this.a.max(comparator));
    }

    @Override // java.util.stream.Stream
    public final Optional min(Comparator comparator) {
        return j$.util.z.a(this.a.min(comparator));
    }

    @Override // java.util.stream.Stream
    public final boolean noneMatch(Predicate predicate) {
        return this.a.f0(l0.c(predicate));
    }

    /**
     * onClose, parallel, sequential and unordered are declared to return BaseStream and go through
     * r0.c instead of c. Chaining a Stream-only method after them needs a cast.
     */
    @Override // java.util.stream.BaseStream, java.util.stream.Stream
    public final BaseStream onClose(Runnable runnable) {
        return r0.c(this.a.onClose(runnable));
    }

    @Override // java.util.stream.BaseStream, java.util.stream.Stream
    public final BaseStream parallel() {
        return r0.c(this.a.parallel());
    }

    @Override // java.util.stream.Stream
    public final Stream peek(Consumer consumer) {
        return c(this.a.U(z.a(consumer)));
    }

    /**
     * The accumulator is converted with x.a and the combiner with y.a, while the identity object
     * passes through unchanged.
     */
    @Override // java.util.stream.Stream
    public final Object reduce(Object identity, BiFunction biFunction, BinaryOperator binaryOperator) {
        return this.a.A(identity, x.a(biFunction), y.a(binaryOperator));
    }

    @Override // java.util.stream.Stream
    public final Object reduce(Object identity, BinaryOperator binaryOperator) {
        return this.a.o0(identity, y.a(binaryOperator));
    }

    @Override // java.util.stream.Stream
    public final Optional reduce(BinaryOperator binaryOperator) {
        return j$.util.z.a(this.a.u(y.a(binaryOperator)));
    }

    @Override // java.util.stream.BaseStream, java.util.stream.Stream
    public final BaseStream sequential() {
        return r0.c(this.a.sequential());
    }

    @Override // java.util.stream.Stream
    public final Stream skip(long n) {
        return c(this.a.skip(n));
    }

    @Override // java.util.stream.Stream
    public final Stream sorted() {
        return c(this.a.sorted());
    }

    @Override // java.util.stream.Stream
    public final Stream sorted(Comparator comparator) {
        return c(this.a.sorted(comparator));
    }

    @Override // java.util.stream.BaseStream, java.util.stream.Stream
    public final Spliterator spliterator() {
        return q.a(this.a.spliterator());
    }

    @Override // java.util.stream.Stream
    public final Object[] toArray() {
        return this.a.toArray();
    }

    /**
     * The IntFunction array generator is converted by Q.b before the j$ toArray receives it.
     */
    @Override // java.util.stream.Stream
    public final Object[] toArray(IntFunction intFunction) {
        return this.a.toArray(Q.b(intFunction));
    }

    @Override // java.util.stream.BaseStream, java.util.stream.Stream
    public final BaseStream unordered() {
        return r0.c(this.a.unordered());
    }
}
