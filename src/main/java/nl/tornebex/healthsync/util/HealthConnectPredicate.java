package nl.tornebex.healthsync.util;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import functions.Relation;

@SuppressWarnings({"deprecation", "all"})
public final class HealthConnectPredicate implements Predicate {
    public final Relation source;

    public HealthConnectPredicate(Relation source) {
        this.source = source;
    }

    // and, negate and or delegate to Predicate$_CC, so combined predicates still call test below.
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    // The event is handed unchanged to matchesFilter together with the stored source.
    @Override
    public final boolean test(Object event) {
        return HealthConnectWriter.matchesFilter(this.source, event);
    }
}
