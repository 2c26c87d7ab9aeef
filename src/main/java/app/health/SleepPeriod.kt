package app.health

// A sleep period is a sleep session: the readers hand their SleepSession lists to the writers that take SleepPeriod.
typealias SleepPeriod = SleepSession
