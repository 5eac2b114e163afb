/*
 * Works with Google Drive for the app's backup folders, using the last signed-in Google account.
 * Each network method first checks getDriveStatus, builds its own Drive client on the IO
 * dispatcher, and resolves folders by name from the Backy root down to the item it needs. It
 * returns null on any miss or failure. Thumbnails are read from Backy/<device
 * id>/[folder]/<name>.thumb. Full-resolution copies are requested by writing a pending JSON file
 * into Backy_Requests. getRequestStatus reads that file back, and once it holds a drive_file_id,
 * getFileBytes can download that file.
 */
package com.belvavan.backyapp.data

import android.content.Context
import android.content.Intent
import com.belvavan.backyapp.BuildConfig
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val DEV_PREFIX = "dev_"
private const val BACKY_FOLDER_NAME = "Backy"
private const val BACKY_REQUESTS_FOLDER_NAME = "Backy_Requests"

/** Backy root folder name; dev builds use "dev_Backy". */
internal fun backyFolderName(): String = if (BuildConfig.IS_DEV) "${DEV_PREFIX}$BACKY_FOLDER_NAME" else BACKY_FOLDER_NAME

/** Backy_Requests folder name; dev builds use "dev_Backy_Requests". */
internal fun backyRequestsFolderName(): String = if (BuildConfig.IS_DEV) "${DEV_PREFIX}$BACKY_REQUESTS_FOLDER_NAME" else BACKY_REQUESTS_FOLDER_NAME

/** Drive's API root; the system property backy.driveRootUrl replaces it for runs on this machine. */
internal fun driveRootUrl(): String = System.getProperty("backy.driveRootUrl") ?: Drive.DEFAULT_ROOT_URL

class DriveRepository(private val context: Context) {

    private val driveFileScope = DriveScopes.DRIVE_FILE
    
    /**
     * Sign-in asks for both Drive scopes plus the email, which DriveStatus.Connected reports.
     */
    private val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestScopes(
            Scope(DriveScopes.DRIVE_FILE),
            Scope(DriveScopes.DRIVE_READONLY)
        )
        .requestEmail()
        .build()

    private val googleSignInClient: GoogleSignInClient = GoogleSignIn.getClient(context, gso)

    /**
     * The caller launches this intent and hands the returned data to handleSignInResult.
     */
    fun getSignInIntent(): Intent {
        return googleSignInClient.signInIntent
    }

    fun getDriveStatus(): DriveStatus {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        // Either scope is enough, so an account holding only DRIVE_READONLY still counts as
        // Connected.
        val hasDriveScope = account?.grantedScopes?.any {
            it.scopeUri == driveFileScope || it.scopeUri == DriveScopes.DRIVE_READONLY
        } ?: false
        
        return if (account != null && hasDriveScope) {
            // A missing email is reported as an empty string, not as NotConnected.
            DriveStatus.Connected(account.email ?: "")
        } else {
            DriveStatus.NotConnected
        }
    }

    suspend fun signOut() {
        googleSignInClient.signOut()
    }

    /**
     * True only means an account came back; granted scopes are not checked here, so getDriveStatus
     * may still say NotConnected. Any exception, not only ApiException, yields false.
     */
    fun handleSignInResult(data: Intent?): Boolean {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        return try {
            // getResult throws on error
            task.getResult(ApiException::class.java)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Null means not connected or a Drive error. Zero means the Backy or device folder does not
     * exist yet.
     */
    suspend fun getDriveThumbnailCount(): Int? = withContext(Dispatchers.IO) {
        val status = getDriveStatus()
        if (status !is DriveStatus.Connected) return@withContext null
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return@withContext null
        // Reading the id can also create and store one when none exists yet, as DeviceIdManager
        // does.
        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
        try {
            val credential = GoogleAccountCredential.usingOAuth2(
                context, setOf(DriveScopes.DRIVE_READONLY)
            )
            credential.selectedAccount = account.account
            // A fresh Drive client is built per call, aimed at driveRootUrl so the endpoint can be
            // redirected.
            val driveService = Drive.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                credential
            ).setApplicationName("Backy").setRootUrl(driveRootUrl()).build()

            // 1. Find Backy folder
            val backyFolderId = driveService.files().list()
                .setQ("name='${backyFolderName()}' and mimeType='application/vnd.google-apps.folder' and trashed=false")
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .files?.firstOrNull()?.id ?: return@withContext 0

            // 2. Find device folder
            val escapedDeviceId = deviceId.replace("\\", "\\\\").replace("'", "\\'")
            // Query literals escape backslashes first and then single quotes, so a name like a'b
            // becomes a\'b without the added backslash being doubled.
            val deviceFolderId = driveService.files().list()
                .setQ("'${backyFolderId}' in parents and name='$escapedDeviceId' and mimeType='application/vnd.google-apps.folder' and trashed=false")
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .files?.firstOrNull()?.id ?: return@withContext 0

            // 3. Count all files in device folder
            var totalCount = 0
            var pageToken: String? = null
            // Pages of up to 1000 are summed until Drive returns no nextPageToken. For example,
            // 2,350 children take three requests: 1000, 1000 and 350.
            do {
                val result = driveService.files().list()
                    .setQ("'${deviceFolderId}' in parents and trashed=false")
                    .setFields("nextPageToken, files(id)")
                    .setPageSize(1000)
                    .setPageToken(pageToken)
                    .execute()
                // Every non-trashed child counts, whatever its type, including any subfolders.
                totalCount += result.files?.size ?: 0
                pageToken = result.nextPageToken
            } while (pageToken != null)
            
            totalCount
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A folder of null or "default" means the thumbnail sits directly in the device folder.
     */
    suspend fun getThumbnailBytes(filename: String, folder: String? = null): ByteArray? = withContext(Dispatchers.IO) {
        val status = getDriveStatus()
        if (status !is DriveStatus.Connected) return@withContext null
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return@withContext null
        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)

        try {
            val credential = GoogleAccountCredential.usingOAuth2(
                context, setOf(DriveScopes.DRIVE_READONLY)
            )
            credential.selectedAccount = account.account
            val driveService = Drive.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                credential
            ).setApplicationName("Backy").setRootUrl(driveRootUrl()).build()

            // 1. Find Backy folder
            val backyFolderId = driveService.files().list()
                .setQ("name='${backyFolderName()}' and mimeType='application/vnd.google-apps.folder' and trashed=false")
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .files?.firstOrNull()?.id ?: return@withContext null

            // 2. Find device folder
            val escapedDeviceId = deviceId.replace("\\", "\\\\").replace("'", "\\'")
            val deviceFolderId = driveService.files().list()
                .setQ("'${backyFolderId}' in parents and name='$escapedDeviceId' and mimeType='application/vnd.google-apps.folder' and trashed=false")
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .files?.firstOrNull()?.id ?: return@withContext null

            // 3. Find subfolder if provided
            var targetFolderId: String = deviceFolderId
            if (folder != null && folder != "default") {
                val escapedFolder = folder.replace("\\", "\\\\").replace("'", "\\'")
                targetFolderId = driveService.files().list()
                    .setQ("'${targetFolderId}' in parents and name='$escapedFolder' and mimeType='application/vnd.google-apps.folder' and trashed=false")
                    .setFields("files(id)")
                    .setPageSize(1)
                    .execute()
                    .files?.firstOrNull()?.id ?: return@withContext null
            }

            // 4. Find thumbnail file
            val thumbFilename = "$filename.thumb"
            // The thumbnail name is the media name plus .thumb, so IMG_1.jpg is looked up as
            // IMG_1.jpg.thumb.
            val escapedThumbFilename = thumbFilename.replace("\\", "\\\\").replace("'", "\\'")
            // With page size 1, if several files share the name, only the first one Drive lists is
            // read.
            val thumbFileId = driveService.files().list()
                .setQ("'${targetFolderId}' in parents and name='$escapedThumbFilename' and trashed=false")
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .files?.firstOrNull()?.id ?: return@withContext null

            // Download bytes
            driveService.files().get(thumbFileId).executeMediaAsInputStream().use { inputStream ->
                inputStream.readBytes()
            }

        } catch (e: Exception) {
            // Auth, network and parse failures all return null, just like a missing folder or
            // file.
            null
        }
    }

    /**
     * Returns the id to pass to getRequestStatus, or null when not connected, when the Backy
     * folder is missing, or when the upload fails.
     */
    suspend fun createFullresRequest(filename: String): String? = withContext(Dispatchers.IO) {
        val status = getDriveStatus()
        if (status !is DriveStatus.Connected) return@withContext null
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return@withContext null

        try {
            // This credential adds DRIVE_FILE alongside read-only access because the method
            // creates files.
            val credential = GoogleAccountCredential.usingOAuth2(
                context, listOf(driveFileScope, DriveScopes.DRIVE_READONLY)
            )
            credential.selectedAccount = account.account
            val driveService = Drive.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                credential
            ).setApplicationName("Backy").setRootUrl(driveRootUrl()).build()

            // Find or create Backy_Requests folder inside Backy
            val backyFolder = ensureBackyRequestsFolder(driveService) ?: return@withContext null

            // Create request JSON file
            val requestId = UUID.randomUUID().toString()
            // Locale.US and UTC give a fixed yyyy-MM-ddTHH:mm:ssZ shape whatever the device's
            // locale or time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val requestTime = sdf.format(Date())
            // The request starts as pending. getRequestStatus later reads the status and
            // drive_file_id keys from this same file.
            val requestJson = JSONObject().apply {
                put("file_name", filename)
                put("request_time", requestTime)
                put("status", "pending")
            }.toString()

            val fileMetadata = File().apply {
                // The random id in the name lets getRequestStatus find the file by exact name.
                name = "request_$requestId.json"
                parents = listOf(backyFolder)
                mimeType = "application/json"
            }

            val mediaContent = ByteArrayContent("application/json", requestJson.toByteArray(Charsets.UTF_8))

            driveService.files().create(fileMetadata, mediaContent).execute()

            return@withContext requestId
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Never creates the Backy root: it returns null when that folder is absent, and only creates
     * Backy_Requests beneath it when missing.
     */
    private fun ensureBackyRequestsFolder(driveService: Drive): String? {
        // Find Backy folder
        val backyFolderId = driveService.files().list()
            .setQ("name='${backyFolderName()}' and mimeType='application/vnd.google-apps.folder' and trashed=false")
            .setFields("files(id)")
            .setPageSize(1)
            .execute()
            .files?.firstOrNull()?.id ?: return null

        // Find Backy_Requests folder
        val requestsFolderId = driveService.files().list()
            .setQ("'${backyFolderId}' in parents and name='${backyRequestsFolderName()}' and mimeType='application/vnd.google-apps.folder' and trashed=false")
            .setFields("files(id)")
            .setPageSize(1)
            .execute()
            .files?.firstOrNull()?.id

        if (requestsFolderId != null) return requestsFolderId

        // Create Backy_Requests folder
        val folderMetadata = File().apply {
            name = backyRequestsFolderName()
            parents = listOf(backyFolderId)
            mimeType = "application/vnd.google-apps.folder"
        }
        // Only the id field is fetched back, since the caller needs nothing else to use the folder
        // as a parent.
        val newFolder = driveService.files().create(folderMetadata)
            .setFields("id")
            .execute()
        return newFolder.id
    }

    /**
     * Contents of a request file: its status text and, once present, the Drive id of the
     * full-resolution file.
     */
    data class FullresRequestStatus(
        val status: String,
        val driveFileId: String?
    )

    /**
     * Read-only: unlike createFullresRequest, it never creates the requests folder, so a missing
     * folder or request file gives null.
     */
    suspend fun getRequestStatus(requestId: String): FullresRequestStatus? = withContext(Dispatchers.IO) {
        val status = getDriveStatus()
        if (status !is DriveStatus.Connected) return@withContext null
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return@withContext null

        try {
            val credential = GoogleAccountCredential.usingOAuth2(
                context, setOf(DriveScopes.DRIVE_READONLY)
            )
            credential.selectedAccount = account.account
            val driveService = Drive.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                credential
            ).setApplicationName("Backy").setRootUrl(driveRootUrl()).build()

            val backyFolderId = driveService.files().list()
                .setQ("name='${backyFolderName()}' and mimeType='application/vnd.google-apps.folder' and trashed=false")
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .files?.firstOrNull()?.id ?: return@withContext null

            val requestsFolderId = driveService.files().list()
                .setQ("'${backyFolderId}' in parents and name='${backyRequestsFolderName()}' and mimeType='application/vnd.google-apps.folder' and trashed=false")
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .files?.firstOrNull()?.id ?: return@withContext null

            val escapedFilename = "request_$requestId.json".replace("\\", "\\\\").replace("'", "\\'")
            val requestFileId = driveService.files().list()
                .setQ("'${requestsFolderId}' in parents and name='${escapedFilename}' and trashed=false")
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .files?.firstOrNull()?.id ?: return@withContext null

            // Download and parse the request file
            driveService.files().get(requestFileId).executeMediaAsInputStream().use { inputStream ->
                val content = String(inputStream.readBytes(), Charsets.UTF_8)

                val json = JSONObject(content)
                // A file without a status key reads as pending.
                val reqStatus = json.optString("status", "pending")
                // The id stays null until the request file carries a drive_file_id key.
                val driveFileId = if (json.has("drive_file_id")) json.getString("drive_file_id") else null

                FullresRequestStatus(reqStatus, driveFileId)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Loads the whole file into memory by Drive id, such as the drive_file_id from
     * getRequestStatus.
     */
    suspend fun getFileBytes(driveFileId: String): ByteArray? = withContext(Dispatchers.IO) {
        val status = getDriveStatus()
        if (status !is DriveStatus.Connected) return@withContext null
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return@withContext null

        try {
            val credential = GoogleAccountCredential.usingOAuth2(
                context, setOf(DriveScopes.DRIVE_READONLY)
            )
            credential.selectedAccount = account.account
            val driveService = Drive.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                credential
            ).setApplicationName("Backy").setRootUrl(driveRootUrl()).build()

            return@withContext driveService.files().get(driveFileId).executeMediaAsInputStream().use { inputStream ->
                inputStream.readBytes()
            }
        } catch (e: Exception) {
            null
        }
    }
}
