/*
 * Downloads an S3 object with the AWS Transfer Utility into a new temporary file in the app cache
 * directory, then suspends on the observer's await extension and returns its LocalResponse. Each
 * get call creates its own temp file, S3 client and TransferUtility from the constructor
 * credentials and the URI's region.
 */
package com.evnevia.iformdomainsdk.data.media.amazons3

import android.content.Context
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.AmazonS3URI
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import java.io.File
import java.net.URLDecoder
import okio.BufferedSource

class TransferUtilityWrapper(
    private val context: Context,
    private val credentials: AWSCredentials,
    private val url: AmazonS3URI
) : Get<Unit, LocalResponse<BufferedSource>> {

    /**
     * Using Amazon Transfer Utility download the file to a temporary file
     */
    override suspend fun get(_unit: Unit): LocalResponse<BufferedSource> {
        // A URI with no region in it is sent to us-east-1.
        val regionName = url.region ?: "us-east-1"
        val tempFile = File.createTempFile("amazon", null, context.cacheDir)
        // Called only to create the shared network-loss handler, which the Transfer Utility
        // expects to exist before it runs transfers.
        TransferNetworkLossHandler.getInstance(context)
        val transferUtility = TransferUtility
            .builder()
            .s3Client(AmazonS3Client(
                credentials,
                Region.getRegion(regionName)
            ))
            .context(context)
            .build()

        // The key in the URI can be percent-encoded; "my%20file.pdf" becomes "my file.pdf".
        // URLDecoder also turns "+" into a space.
        val key = URLDecoder.decode(url.key, "UTF-8")
        val amazonTransferObserver = transferUtility.download(
            url.bucket,
            key,
            tempFile
        )
        // The URL string is used only as the url of a Failure.
        return amazonTransferObserver.await(url.toString())
    }
}
