package com.obnerex.community.webview

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.PermissionChecker

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.intent.Intended
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.sdk.CommunitySDKManager
import com.shell.sitibv.myjiffylube.R

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import javax.inject.Inject

import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.engine.SystemWebChromeClient

/**
 * Cordova [SystemWebChromeClient] with custom handling of console messages,
 * geolocation permission prompts and file choosers offering a camera option.
 */
@WebActivityComponent.WebActivity
class CommunityWebChromeClient @Inject constructor(
    private val activity: CommunitiesWebviewActivity,
    private val logger: Logger,
    parentEngine: CommunityWebViewEngine
) : SystemWebChromeClient(parentEngine) {

    /**
     * These fields hold a single pending chooser request, so only one can be in progress at a
     * time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var cameraPhotoPath: String? = null
    private var showFileChooserCache: ShowFileChooserCache? = null
    private var tempPhotoFileUri: Uri? = null

    @Inject
    lateinit var sdkManager: CommunitySDKManager

    /**
     * This is lazy so the engine is not used while the client is still being built.
     */
    private val cordovaInterface: CordovaInterface by lazy { cordovaInterfaceFactory(parentEngine) }

    companion object {
        /**
         * Request code of the file chooser activity
         */
        const val INPUT_FILE_REQUEST_CODE = 1523

        /**
         * Camera permissions
         */
        const val PERMISSIONS_REQUEST_CODE_CAMERA = 615432

        private const val PERMISSIONS_REQUEST_CODE_LOCATION = 60
    }

    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        logger.i("$message ($sourceID:$lineNumber)")
    }

    /**
     * Returning true consumes the message, so the WebView does not log it a second time.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            logger.i("${it.messageLevel()}: ${it.message()} (${it.sourceId()}:${it.lineNumber()})")
        }
        return true
    }

    /**
     * Requests the location permissions through Cordova before granting geolocation to the origin.
     * See [GeolocationPermissions.Callback]
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        when {
            cordovaInterface.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && cordovaInterface.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                // The last argument is false, so the grant is not kept and each prompt checks
                // again.
                callback.invoke(origin, true, false)
            }
            else -> {
                val permissionRequests = arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )

                cordovaInterface.requestPermissions(object : CordovaPlugin() {
                    override fun onRequestPermissionResult(
                        requestCode: Int,
                        permissions: Array<out String>?,
                        grantResults: IntArray?
                    ) {
                        // Access is granted only when both permissions come back in the order they
                        // were requested and both are granted. Empty or partial results count as a
                        // denial.
                        if (requestCode == PERMISSIONS_REQUEST_CODE_LOCATION) {
                            //if permission results are filled in - see if all are granted
                            if (permissions != null
                                && permissions.size == permissionRequests.size
                                && grantResults != null
                                && grantResults.size == permissionRequests.size
                                && Manifest.permission.ACCESS_COARSE_LOCATION == permissions[0]
                                && Manifest.permission.ACCESS_FINE_LOCATION == permissions[1]
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                            ) {
                                //all permissions granted to invoke the callback
                                callback.invoke(origin, true, false)
                            } else {
                                //permissions with some items denied
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                        cordovaInterface.activity,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    )
                                ) {
                                    //user denied the location permission - advise of exiting functionality
                                    val text = cordovaInterface.activity.getString(R.string.sf__generic_error)
                                    // When no rationale should be shown (for example, after "don't
                                    // ask again"), a toast is the only feedback the user gets.
                                    Toast.makeText(
                                        cordovaInterface.activity, text,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                // The answer is not kept, so the page can ask again later.
                                callback.invoke(origin, false, false)
                            }
                        }
                    }
                }, PERMISSIONS_REQUEST_CODE_LOCATION, permissionRequests)
            }
        }
    }

    @Suppress("NestedBlockDepth")
    override fun onShowFileChooser(
        webView: WebView?,
        filePathsCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val contentIntent = fileChooserParams?.createIntent()
        // if url to image file, check to see if camera permissions need to be invoked
        val handled = if (contentIntent != null && Intended(contentIntent).toGetImageFile) {
            when {
                PermissionChecker.checkSelfPermission(
                    activity, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED -> {
                    showFileChooserWithCameraOption(filePathsCallback, contentIntent)
                }
                else -> {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf<String>(Manifest.permission.CAMERA),
                        PERMISSIONS_REQUEST_CODE_CAMERA
                    )

                    // The request is held until handlePermissionsResult runs. Returning true tells
                    // the WebView the callback will be answered later.
                    showFileChooserCache = ShowFileChooserCache(webView, filePathsCallback, fileChooserParams)
                    true
                }
            }
        } else {
            showFileChooser(webView, filePathsCallback, fileChooserParams)
        }
        return handled
    }

    private fun showFileChooser(
        webView: WebView?,
        filePathsCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {

        // Wrap the params in [MimeTypeFileParams] before handing them to Cordova's chooser
        return super.onShowFileChooser(
            webView,
            filePathsCallback,
            fileChooserParams?.let { MimeTypeFileParams(it) }
        )
    }

    /**
     * The activity must forward its permission results here. Only the first grant result is read,
     * because one permission was requested. If it is denied, or the request was interrupted and no
     * result came, the chooser is shown without the camera. The cache is cleared either way.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Check if request has been granted
        if (requestCode == PERMISSIONS_REQUEST_CODE_CAMERA) {
            showFileChooserCache?.let {
                if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                    showFileChooser(it.webView, it.filePathsCallback, it.fileChooserParams)
                } else {
                    showFileChooserWithCameraOption(it.filePathsCallback, it.fileChooserParams?.createIntent())
                }
            }
            showFileChooserCache = null
        }
    }

    @Suppress("NestedBlockDepth")
    private fun showFileChooserWithCameraOption(
        filePathsCallback: ValueCallback<Array<Uri>>?,
        contentIntent: Intent?
    ): Boolean {
        // Double check that we don't have any existing callbacks
        filePathCallback?.onReceiveValue(null)
        // The earlier callback is answered with null before being replaced, because the WebView
        // waits for an answer to each callback.
        filePathCallback = filePathsCallback

        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // If there is no app to handle the capture action or the file can't be created, set intent to null
        takePictureIntent = takePictureIntent?.takeIf { it.resolveActivity(activity.packageManager) != null }?.run {
            // Create the File where the photo should go
            val photoFile = createImageFile()

            photoFile?.let {
                // This replaces the plain path set in createImageFile with a "file:" form, so it
                // can be parsed as a Uri later.
                cameraPhotoPath = "file:${it.absolutePath}"
                // The authority is built from sanitized_app_name and must match the FileProvider
                // declared for the app.
                tempPhotoFileUri =
                    FileProvider.getUriForFile(
                        activity,
                        "com.obnerex.community.${activity.getString(R.string.sanitized_app_name)}.fileprovider",
                        it
                    )

                // Grant permission to all the camera apps
                activity.packageManager?.queryIntentActivities(
                    this,
                    PackageManager.MATCH_DEFAULT_ONLY
                )?.forEach { resolveInfo ->
                    activity.grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        tempPhotoFileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }

                // With EXTRA_OUTPUT the camera writes into the file and sends back no data, which
                // onImageFileSelected relies on.
                putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoFileUri)
            }
        }
        // With no content intent from the page, the fallback is to pick any openable image.
        val argContentIntent = contentIntent ?: Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, argContentIntent)
            // An empty array gives a chooser with no camera entry.
            putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntent?.let { arrayOf(it) } ?: arrayOf())
        }

        try {
            ActivityCompat.startActivityForResult(
                this@CommunityWebChromeClient.activity,
                chooserIntent,
                INPUT_FILE_REQUEST_CODE,
                null
            )
        } catch (e: ActivityNotFoundException) {
            // The method still returns true in this case, and the callback stays stored until the
            // next chooser or result.
            logger.e("No activity found to handle chooser intent", e)
        }

        return true
    }

    private fun createImageFile(): File? {
        // The timestamp is only accurate to the second. createTempFile adds its own unique part,
        // so two files in the same second do not collide.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

        val path = activity.cacheDir.absolutePath + File.separator + "temporary_images"
        // Make sure the Pictures directory exists.
        val dir = File(path)
        // mkdir creates only the last folder level. This works because the cache directory itself
        // already exists.
        if (!dir.exists() && !dir.mkdir()) {
            logger.e("Failed to make temp image subdirectory: ${dir.absolutePath}")
            return null
        }

        var image: File? = null
        try {
            image = File.createTempFile("JPEG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                dir /* directory */
            )

            cameraPhotoPath = image.absolutePath
        } catch (e: IOException) {
            logger.e("Unable to create Image File", e)
        }

        return image
    }

    /**
     * Invoked after ActivityResult for a file chooser has been received
     * If resultCode is RESULT_OK, pass uris to [ValueCallback] which will cause the selected
     *  file to be uploaded by the webview that initiated ShowFileChooser
     */
    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // parseResult gives null when the returned intent has no data, which is the camera
            // case.
            var results: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
            // if intent result is null we are taking image from camera
            // no intent can be provided, since the activity was launched by providing the fileUri for output
            // use the file Uri

            logger.i("Receive file chooser URL: $results")

            // The camera case falls back to the photo file written through EXTRA_OUTPUT.
            results = results ?: arrayOf(Uri.parse(cameraPhotoPath))
            filePathCallback?.onReceiveValue(results)
        } else {
            logger.i("Failed to select image file")
            filePathCallback?.onReceiveValue(null)
        }

        // The callback is cleared so a later result or chooser cannot answer it a second time.
        filePathCallback = null

        // Revoke access for cached uri
        tempPhotoFileUri?.let {
            // This removes the access granted to the camera apps in
            // showFileChooserWithCameraOption.
            activity.revokeUriPermission(it, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            tempPhotoFileUri = null
        }
    }

    private data class ShowFileChooserCache(
        val webView: WebView?,
        val filePathsCallback: ValueCallback<Array<Uri>>?,
        val fileChooserParams: FileChooserParams?
    )
}
