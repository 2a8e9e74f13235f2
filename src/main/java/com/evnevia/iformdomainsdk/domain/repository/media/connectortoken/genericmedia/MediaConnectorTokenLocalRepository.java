/*
 * Combines Get and Save into one local store for MediaToken values: reads are keyed by
 * MediaConnectorParams, and both reads and saves answer with a LocalResponse wrapping a
 * MediaToken.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia;

import com.evnevia.iformdomainsdk.domain.MediaConnectorParams;
import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.Save;

public interface MediaConnectorTokenLocalRepository extends Get<MediaConnectorParams, LocalResponse<? extends MediaToken>>, Save<MediaToken, LocalResponse<? extends MediaToken>> {
}
