package nl.tornebex.healthsync.util

/** The Google Fit cloud screen's connection set-up; the screen makes one and calls nothing on it yet. */
class ConnectionSetupHelper
