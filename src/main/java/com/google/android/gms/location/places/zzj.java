/*
 * Sorts zzaj objects by getLikelihood() in descending order. It implements both
 * java.util.Comparator and j$.util.Comparator. Every chaining method forwards to the matching
 * static helper in Comparator$_CC with this instance, so chained comparators use the descending
 * likelihood order as their primary key.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.location.places.internal.zzaj;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

final class zzj implements Comparator, j$.util.Comparator {

    zzj() {
    }

    // Orders by likelihood, highest first.
    @Override // java.util.Comparator
    public final int compare(Object o, Object o1) {
        // Both arguments are cast without a check, so passing anything other than zzaj throws
        // ClassCastException.
        zzaj first = (zzaj) o;
        zzaj second = (zzaj) o1;
        // Negating Float.compare reverses the order: for likelihoods 0.8 and 0.3 it returns 1,
        // negated to -1, so 0.8 sorts first. Because Float.compare ranks NaN above every number, a
        // NaN likelihood sorts ahead of all others.
        return -Float.compare(first.getLikelihood(), second.getLikelihood());
    }

    /**
     * The chaining overrides add no logic of their own and only pass this and their arguments
     * through.
     */
    @Override
    public Comparator reversed() {
        return Comparator$_CC.$default$reversed(this);
    }

    @Override
    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    @Override
    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction function) {
        return Comparator$_CC.$default$thenComparingDouble(this, function);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction function) {
        return Comparator$_CC.$default$thenComparingInt(this, function);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction function) {
        return Comparator$_CC.$default$thenComparingLong(this, function);
    }
}
