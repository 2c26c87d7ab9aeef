package runtime

// Three results of one read handed back together (steps, distances and calories of a day; sleep
// heart rate, HRV and resting heart rate; ...): the members are first, second and third.
typealias SleepData<A, B, C> = Triple<A, B, C>
