package com.dalledor.apps.iform.core.repositories.elementattributes

/**
 * Element attributes repository operating on SQL
 *
 * @param dao Element attribute DAO for SQLite
 */
class SqlElementAttributeRepository(dao: ElementAttributeDao)
