package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCElement

/**
 * Repository for looking information of ZCElement database.
 */
class SqlElementRepository(private val elementDao: ElementDao) : ElementRepository {

    /**
     *
     * Get element identifier by its name from database.
     *
     * @param name The given element name to be looked for.
     * @param pageId The page identifier which should include the element with given name.
     *
     * @return Element identifier or -1 if element not found.
     */
    override suspend fun getElementIdFromElementName(name: String, pageId: Long): Long {
        // Returns -1 when no element with that name exists on the page.
        return elementDao.getElementIdFromName(name, pageId)
    }

    /**
     *
     * Loads all elements for a given page id.
     *
     * @param pageId The given page identifier.
     *
     * @return List of [ZCElement] instances that are for the given page.
     */
    override suspend fun getElementsForPage(pageId: Long): List<ZCElement> {
        // Disabled elements are excluded, and the list follows the elements' sort order.
        return elementDao.getElementsForPageBySortOrder(pageId)
    }

    /**
     *
     * Loads all option list ids referenced on the page.
     *
     * @param pageId Unique identifier of the page to search for.
     * @return List of option list ids.
     */
    override suspend fun getOptionListIdsForPage(pageId: Long): List<Long> {
        // Only ids greater than zero are returned, each once.
        return elementDao.getOptionListIdsForPage(pageId)
    }

    /**
     *
     * Loads all subform ids for referenced page.
     *
     * @param pageId Unique identifier of the page to search for.
     * @return List of subform page ids.
     */
    override suspend fun getSubformPageIdsForPage(pageId: Long): List<Long> {
        return elementDao.getSubformPageIdsForPage(pageId)
    }
}
