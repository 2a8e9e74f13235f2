/*
 * Picks the Media implementation that will download a url, chosen by the url's scheme before
 * "://". Plain http and https urls go to HttpMedia, unless the media is an attachment whose
 * referenceId1 marks it as stored in S3. In that case an S3 transfer is built from credentials
 * parsed out of that reference. Connector schemes build their Media from token use cases created
 * through the passed UseCasesFactory with the caller's username, password and server, while
 * dropbox reads company info from the company database instead. A url with no scheme is treated as
 * https, and an unknown scheme throws.
 */
package com.evnevia.iformdomainsdk.data.media

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3URI
import com.evnevia.iformdomainsdk.data.media.amazons3.AmazonS3Media
import com.evnevia.iformdomainsdk.data.media.amazons3.TransferUtilityWrapper
import com.evnevia.iformdomainsdk.data.media.box.BoxMedia
import com.evnevia.iformdomainsdk.data.media.dropbox.DropboxMedia
import com.evnevia.iformdomainsdk.data.media.http.HttpMedia
import com.evnevia.iformdomainsdk.data.media.onedrive.OneDriveMedia
import com.evnevia.iformdomainsdk.data.media.privatecloud.PrivateCloudMedia
import com.evnevia.iformdomainsdk.data.media.sharepoint.SharePointMedia
import com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo.CompanyInfoSqlRepository
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient
import com.evnevia.iformdomainsdk.domain.UseCasesFactory
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.media.MediaDownloadParams
import com.evnevia.iformdomainsdk.domain.media.MediaFactory
import com.evnevia.iformdomainsdk.domain.media.MediaType
import okhttp3.OkHttpClient
import java.util.Locale

internal object MediaFactoryImpl: MediaFactory {
    /**
     * Created once with the object and passed to every Media built here, so all downloads share
     * this OkHttp client.
     */
    private val httpClient: OkHttpClient = RetrofitClient.getHttpClient()

    override fun getMedia(params: MediaDownloadParams, factory: UseCasesFactory): Media {
        val delimiter = "://"
        // Finds the first "://"; an index of -1 means the url has no scheme.
        val index = params.url.indexOf(delimiter)

        if (index > -1){
            val protocol = params.url.substring(startIndex = 0, endIndex = index).lowercase(Locale.getDefault())

            when (protocol) {
                "http", "https" ->{
                    // Attachments stored in S3 are downloaded through the AWS transfer utility
                    when (val mediaType = params.mediaType){
                        is MediaType.Attachment -> {
                            if (AmazonS3Media.isS3Attachment(mediaType.element.referenceId1)){
                                // A pair whose first and second parts become the access key and
                                // secret key of BasicAWSCredentials; a null result stops the
                                // download with IllegalArgumentException.
                                val credentials =
                                    AmazonS3Media.parseAwsCredentials(mediaType.element.referenceId1!!)
                                        ?: throw IllegalArgumentException("Invalid Amazon Credentials")
                                // Parses, from the same url, the bucket and key that the transfer
                                // utility will fetch.
                                val s3UriClass = AmazonS3URI(params.url)

                                return AmazonS3Media(
                                    TransferUtilityWrapper(
                                        params.context,
                                        BasicAWSCredentials(credentials.first, credentials.second),
                                        s3UriClass
                                    )
                                )
                            }
                            // Regular request using http protocol
                            return HttpMedia(httpClient, params.url)
                        }

                        else ->{}
                    }
                }

                "onedriveapi" -> {
                    // Each connector branch builds a fresh token use case from the caller's
                    // credentials, and the requester passed on is the username.
                    return OneDriveMedia(
                        connectorTokenUseCase = factory.createGetMediaConnectorTokenUseCase(
                            context = params.context,
                            username = params.username,
                            password = params.password,
                            server = params.server
                        ),
                        requester = params.username,
                        httpClient = httpClient,
                        url = params.url
                    )
                }

                "box" -> {
                    // Box also receives a search use case built from the same context and
                    // credentials.
                    return BoxMedia(
                        connectorTokenUseCase =  factory.createGetMediaConnectorTokenUseCase(
                            context = params.context,
                            username = params.username,
                            password = params.password,
                            server = params.server
                        ),
                        boxUseCase = factory.createSearchBoxForFileUseCase(
                            context = params.context,
                            username = params.username,
                            password = params.password,
                            server = params.server),
                        requester = params.username,
                        httpClient = httpClient,
                        url = params.url
                    )
                }

                "sharepointapi" -> {
                    return SharePointMedia(
                        connectorTokenUseCase =  factory.createGetMediaConnectorTokenUseCase(
                            context = params.context,
                            username = params.username,
                            password = params.password,
                            server = params.server
                        ),
                        requester = params.username,
                        httpClient = httpClient,
                        url = params.url
                    )
                }

                "privatecloudfiles" -> {
                    // Private cloud uses its own token use case rather than the media connector
                    // one shared by OneDrive, Box and SharePoint.
                    return PrivateCloudMedia(
                        privateCloudTokenUseCase = factory.createGetPrivateCloudTokenUseCase(
                            context = params.context,
                            username = params.username,
                            password = params.password,
                            server = params.server
                        ),
                        requester = params.username,
                        httpClient = httpClient,
                        url = params.url
                    )
                }

                "dropbox" -> {
                    // Dropbox gets no per-user token use case; it is given a repository over the
                    // company database instead.
                    return DropboxMedia(
                        companyInfoLocalRepository = CompanyInfoSqlRepository(params.companyDatabase),
                        httpClient = httpClient,
                        url = params.url
                    )
                }

                else -> {
                    // Any other scheme, such as "ftp", is rejected rather than guessed.
                    throw IllegalArgumentException("Unsupported url protocol")
                }
            }
        }else{
            // With no "://" at all, the url is taken as host and path and prefixed with https.
            return HttpMedia(httpClient, "https://" + params.url)
        }

        // Reached only for http or https urls whose media type is not an attachment, because the
        // inner when's else branch falls through to here.
        return HttpMedia(httpClient, params.url)
    }
}
