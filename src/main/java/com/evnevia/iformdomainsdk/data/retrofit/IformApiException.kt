package com.evnevia.iformdomainsdk.data.retrofit

import java.io.IOException

/**
 * Throw in response to network errors calling Api service
 */
class IformApiException(message: String?, val url: String) : IOException(message)
