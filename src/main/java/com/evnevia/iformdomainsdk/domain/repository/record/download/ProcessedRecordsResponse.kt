/*
 * Bundles a list of assignment ids with the failures reported while processing records.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

data class ProcessedRecordsResponse(val allAssignmentIds: List<Long>,
                                        val errors: List<LocalResponse.Failure>)
