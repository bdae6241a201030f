package cl.teldarix.erp.velnevex
