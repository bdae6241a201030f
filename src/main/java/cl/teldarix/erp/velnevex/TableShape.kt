package cl.teldarix.erp.velnevex

/** Forma de una mesa. */
enum class TableShape { SMALL, MEDIUM, LARGE, ROUND, BOOTH, LONG, SEAT }
