package app.health.db

/**
 * Row type of the virtua_act_defs table. No code reads or writes its columns.
 */
class StorageRecord
