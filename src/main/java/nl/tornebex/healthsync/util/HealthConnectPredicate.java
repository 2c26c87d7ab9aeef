package nl.tornebex.healthsync.util;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

@SuppressWarnings({"deprecation", "all"})
public final class HealthConnectPredicate implements Predicate {
    public final Function1 source;

    public HealthConnectPredicate(Function1 source) {
        this.source = source;
    }

    // and, negate and or delegate to the Predicate defaults, so combined predicates still call test below.
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    // The event is handed unchanged to matchesFilter together with the stored source.
    @Override
    public final boolean test(Object event) {
        return HealthConnectWriter.matchesFilter(this.source, event);
    }
}
