package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** One movement listed in a workday's detail; no code reads its fields. */
@Serializable
class WorkdayDetailMovement
