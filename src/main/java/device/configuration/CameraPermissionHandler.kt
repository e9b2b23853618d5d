/*
 * Answers a Flutter method-channel call with whether the camera permission is held, and asks the
 * user for it when it is not. If the permission is already granted, the handler replies at once.
 * Otherwise it subscribes to PermissionServiceEvent on EventBus, asks Android for the permission,
 * and replies on the first event before dropping the subscription. The subscription field is the
 * only state shared between the request and its answer.
 */
package device.configuration

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.disposables.Disposable
import io.flutter.plugin.common.MethodChannel

class CameraPermissionHandler : PermissionService {
    private var subscription: Disposable? = null

    /**
     * Maps the caller's code to the reply. The five camera codes pass the grant through, and any
     * other code yields false.
     */
    private fun resultFor(requestCode: Int, isGranted: Boolean): Boolean? {
        return when (requestCode) {
            CAMERA_PERMISSION_REQUEST_CODE,
            DOCUMENT_CAMERA_PERMISSION_REQUEST_CODE,
            NFC_INTERACTION_CAMERA_PERMISSION_REQUEST_CODE,
            QR_SIGN_CAMERA_PERMISSION_REQUEST_CODE,
            SCAN2GO_CAMERA_PERMISSION_REQUEST_CODE,
            -> isGranted
            else -> false
        }
    }

    private fun onPermissionResult(
        event: PermissionServiceEvent,
        result: MethodChannel.Result,
        requestCode: Int,
    ) {
        // Only the first grant result counts, and an empty array reads as denied.
        val isGranted =
            event.grantResults
                .firstOrNull()
                ?.let { grantResult ->
                    grantResult == PackageManager.PERMISSION_GRANTED
                } ?: false
        replyResult(result, requestCode, isGranted)
    }

    private fun isGranted(
        context: Context,
        permission: String,
    ): Boolean = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun requestPermissions(
        activity: Activity,
        result: MethodChannel.Result,
        permissions: Array<String>,
        requestCode: Int,
    ) {
        // Subscribing before asking matters because the subject does not replay events posted
        // before a subscriber joins.
        subscription =
            EventBus
                .ofType(PermissionServiceEvent::class.java)
                .subscribe { event ->
                    handleResult(result, requestCode, event)
                }
        // Android always gets the fixed code 101. The requestCode argument is only used to map the
        // reply.
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE)
    }

    private fun handleResult(
        result: MethodChannel.Result,
        requestCode: Int,
        event: PermissionServiceEvent,
    ) {
        onPermissionResult(event, result, requestCode)
        // Disposing after the first event means each request is answered exactly once.
        subscription?.dispose()
        subscription = null
    }

    private fun replyResult(
        result: MethodChannel.Result,
        requestCode: Int,
        isGranted: Boolean,
    ) {
        val response = resultFor(requestCode, isGranted)
        if (response == null) {
            result.error(
                "device_configuration_plugin",
                "Failed to handle permission request. PermissionCode: $requestCode",
                null,
            )
        } else {
            result.success(response)
        }
    }

    override fun requestPermission(
        activity: Activity,
        result: MethodChannel.Result,
    ) {
        if (isGranted(activity, Manifest.permission.CAMERA)) {
            replyResult(result, CAMERA_PERMISSION_REQUEST_CODE, isGranted = true)
        } else {
            requestPermissions(
                activity,
                result,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE,
            )
        }
    }

    companion object {
        /**
         * These are the codes resultFor accepts. For example, code 1 with a granted result replies
         * true.
         */
        private const val CAMERA_PERMISSION_REQUEST_CODE: Int = 1
        private const val DOCUMENT_CAMERA_PERMISSION_REQUEST_CODE: Int = 7
        private const val NFC_INTERACTION_CAMERA_PERMISSION_REQUEST_CODE: Int = 14
        private const val QR_SIGN_CAMERA_PERMISSION_REQUEST_CODE: Int = 9
        private const val SCAN2GO_CAMERA_PERMISSION_REQUEST_CODE: Int = 2
        private const val PERMISSION_REQUEST_CODE: Int = 101
    }
}
