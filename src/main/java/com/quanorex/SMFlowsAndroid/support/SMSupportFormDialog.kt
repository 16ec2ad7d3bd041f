/*
 * Shows a support contact form in a dialog and sends it to a support service through
 * ZendeskSupportService. show() packs the caller's values into the fragment arguments, and
 * onCreateView reads them back and hosts the Compose form. onStart then sizes the window and makes
 * its background transparent. Picked files pass through readAttachment, which calls
 * maybeResizeImage for images, and land in attachmentsState, the one list that both the picker
 * callback and the form read and change. Send is enabled only once the fields validate; submitForm
 * then runs in a coroutine, and isSubmitting locks the close and send controls until it returns.
 */
package com.quanorex.SMFlowsAndroid.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.quanorex.SMFlowsAndroid.general.utils.NoRipple
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * The picker launcher is registered in a property initializer, so it exists from construction,
 * before the fragment is created, which the Activity Result API requires.
 */
class SMSupportFormDialog : DialogFragment() {

    companion object {
        const val TAG = "SMSupportFormDialog"
        /**
         * Keys under which show() stores its parameters in the arguments Bundle, read back in
         * onCreateView.
         */
        private const val ARG_ZENDESK_APP_NAME = "zendeskAppName"
        private const val ARG_APP_ID = "appId"
        private const val ARG_ICON_RES = "iconRes"

        /**
         * Enforced in two places: the picker callback stops adding at this count, and
         * AttachmentsRow disables Add once it is reached.
         */
        private const val MAX_ATTACHMENTS = 3
        /**
         * 6 × 1024 × 1024 = 6,291,456 bytes, checked after any resize, so a large photo passes if
         * its re-encoded JPEG fits.
         */
        private const val MAX_ATTACHMENT_BYTES = 6L * 1024 * 1024
        /**
         * Compared against the trimmed description, so surrounding spaces and newlines do not
         * count toward the 16.
         */
        private const val MIN_DESCRIPTION_CHARS = 16

        // Images whose longest edge exceeds this are downscaled and
        // re-encoded as JPEG before upload.
        private const val IMAGE_RESIZE_LONGEST_EDGE = 1800
        /**
         * JPEG quality on the 0–100 scale that Bitmap.compress takes.
         */
        private const val IMAGE_RESIZE_JPEG_QUALITY = 70

        private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

        /**
         * Parameters travel in the arguments Bundle rather than the constructor, because the
         * system rebuilds fragments through the no-argument constructor and only the arguments
         * carry over.
         */
        fun show(
            activity: FragmentActivity,
            zendeskAppName: String,
            appId: String,
            @DrawableRes iconRes: Int? = null,
        ) {
            val dialog = SMSupportFormDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_ZENDESK_APP_NAME, zendeskAppName)
                    putString(ARG_APP_ID, appId)
                    // The icon key is written only when an icon is given; onCreateView reads it
                    // with a default of 0 and treats 0 as absent, so passing 0 behaves like
                    // passing null.
                    iconRes?.let { putInt(ARG_ICON_RES, it) }
                }
            }
            dialog.show(activity.supportFragmentManager, TAG)
        }
    }

    /**
     * A snapshot state list held on the fragment, so additions from the picker callback and
     * removals from the form both recompose the attachment list and the counter.
     */
    internal val attachmentsState = mutableStateListOf<Attachment>()

    private val pickAttachmentLauncher =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            if (uris.isEmpty()) return@registerForActivityResult
            val ctx = requireContext()
            for (uri in uris) {
                // Checked before each file, so choosing five files with one already attached adds
                // two, shows the toast once, and drops the rest.
                if (attachmentsState.size >= MAX_ATTACHMENTS) {
                    Toast.makeText(ctx, "Max $MAX_ATTACHMENTS attachments.", Toast.LENGTH_SHORT).show()
                    break
                }
                // Files that cannot be read are skipped; readAttachment has already logged the
                // reason.
                val att = readAttachment(ctx, uri) ?: continue
                // For non-images readAttachment stops one byte past the limit, so any oversized
                // file arrives with size limit + 1 and fails here.
                if (att.data.size > MAX_ATTACHMENT_BYTES) {
                    // 6,291,456 / 1,048,576 = 6, so the message reads "≤ 6MB".
                    Toast.makeText(ctx, "Each file must be ≤ ${MAX_ATTACHMENT_BYTES / (1024 * 1024)}MB.", Toast.LENGTH_LONG).show()
                    continue
                }
                attachmentsState.add(att)
            }
        }

    /**
     * equals and hashCode are overridden because a ByteArray compares by identity; two attachments
     * are equal when the name and bytes match, whatever their mimeType. attachmentsState.remove
     * and remember(a) in AttachmentsRow rely on this equality.
     */
    data class Attachment(val filename: String, val data: ByteArray, val mimeType: String) {
        override fun equals(other: Any?): Boolean =
            other is Attachment && other.filename == filename && other.data.contentEquals(data)
        override fun hashCode(): Int = 31 * filename.hashCode() + data.contentHashCode()
    }

    /**
     * HELP is the placeholder shown before a choice and has no submitted value; canSend rejects it
     * and the dropdown leaves it out, so a form sent from the UI always carries a non-null
     * zendeskValue.
     */
    enum class SupportTopic(val displayName: String, val zendeskValue: String?) {
        HELP("I need help with…", null),
        BUG("Report a Bug", "Bug"),
        FEATURE_REQUEST("Feature Request", "Feature request"),
        SUBSCRIPTION("Subscriptions & Payments", "Subscriptions and payments"),
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is built, and STYLE_NO_TITLE removes the platform
        // title area so the Compose header is the only heading.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Missing arguments fall back to empty strings instead of failing.
        val zendeskAppName = arguments?.getString(ARG_ZENDESK_APP_NAME) ?: ""
        val appId = arguments?.getString(ARG_APP_ID) ?: ""
        // getInt returns the default 0 when the key was never written, and takeIf turns that 0
        // into null.
        val iconRes = arguments?.getInt(ARG_ICON_RES, 0)?.takeIf { it != 0 }
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    NoRipple {
                        SupportFormContent(
                            zendeskAppName = zendeskAppName,
                            appId = appId,
                            iconRes = iconRes,
                            onDismiss = { dialog?.dismiss() },
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        // The window takes 92% of the screen width: a 1080 px screen gives (1080 × 0.92).toInt() =
        // 993 px, while the height follows the content.
        val screenWidth = resources.displayMetrics.widthPixels
        window.setLayout((screenWidth * 0.92).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        // Force the dialog window itself to be transparent so the Compose
        // Surface (which has its own rounded corners) doesn't sit on a default
        // white rectangular backdrop, and so the rounded Compose corners don't
        // get clipped by a rectangular window background.
        window.setBackgroundDrawableResource(android.R.color.transparent)
    }

    @Composable
    private fun SupportFormContent(
        zendeskAppName: String,
        appId: String,
        @DrawableRes iconRes: Int?,
        onDismiss: () -> Unit,
    ) {
        // Field values are held with remember in composition, while attachments live on the
        // fragment so the picker callback can reach them.
        val email = remember { mutableStateOf("") }
        val topic = remember { mutableStateOf(SupportTopic.HELP) }
        val subject = remember { mutableStateOf("") }
        val description = remember { mutableStateOf("") }
        val isSubmitting = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // Captured here so the toasts shown after the coroutine finishes have a context to use.
        val ctx = requireContext()
        // Tapping outside the fields clears focus and hides the keyboard.
        val focusManager = LocalFocusManager.current

        val canSend =
            email.value.trim().isNotEmpty() &&
                EMAIL_REGEX.matches(email.value.trim()) &&
                topic.value != SupportTopic.HELP &&
                subject.value.trim().isNotEmpty() &&
                description.value.trim().length >= MIN_DESCRIPTION_CHARS

        // Outer Surface owns the rounded corners (20dp), and its colour shows
        // through the rounded corners because the hosting window background
        // is transparent (set in onStart).
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF2C2C2E),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // ---- Header ----
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The icon and its spacer appear only when an icon resource came through the
                    // arguments.
                    if (iconRes != null) {
                        Image(
                            painter = painterResource(iconRes),
                            contentDescription = null,
                            modifier = Modifier
                                .size(50.dp)
                                .shadow(5.dp, RoundedCornerShape(12.dp))
                                .clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    Text(
                        text = "Contact us",
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.weight(1f),
                    )
                    // Close button drawn as a plain clickable Box without indication.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = !isSubmitting.value,
                                onClick = onDismiss,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = Color.White.copy(alpha = 0.7f),
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                SupportTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = "Email",
                    keyboardType = KeyboardType.Email,
                )
                TopicPicker(topic = topic.value, onSelect = { topic.value = it })
                SupportTextField(
                    value = subject.value,
                    onValueChange = { subject.value = it },
                    label = "Subject",
                )
                SupportTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    label = "Description (min ${MIN_DESCRIPTION_CHARS} chars)",
                    singleLine = false,
                    minHeight = 120.dp,
                )

                AttachmentsRow(
                    attachments = attachmentsState,
                    onPick = { pickAttachmentLauncher.launch("*/*") },
                    onRemove = { attachmentsState.remove(it) },
                )

                Spacer(Modifier.height(16.dp))

                RipplelessButton(
                    text = if (isSubmitting.value) "Sending…" else "Send",
                    background = Color(0xFFFF8C00),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting.value && canSend,
                ) {
                    // Guards against a second tap landing before recomposition has disabled the
                    // button.
                    if (isSubmitting.value) return@RipplelessButton
                    isSubmitting.value = true
                    // The scope comes from rememberCoroutineScope, so the coroutine is cancelled
                    // if the form leaves composition, and the steps after submitForm then do not
                    // run.
                    scope.launch {
                        val ok = submitForm(
                            zendeskAppName = zendeskAppName,
                            appId = appId,
                            email = email.value.trim(),
                            topic = topic.value,
                            subject = subject.value,
                            description = description.value,
                            attachments = attachmentsState.toList(),
                        )
                        // Cleared before branching, so after a failure the form is editable again
                        // and Send comes back.
                        isSubmitting.value = false
                        if (ok) {
                            Toast.makeText(ctx, "Thanks — we'll be in touch!", Toast.LENGTH_LONG).show()
                            onDismiss()
                        } else {
                            Toast.makeText(ctx, "Couldn't submit. Try again.", Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // The spinner is shown only while isSubmitting is set, below the button.
                if (isSubmitting.value) {
                    Spacer(Modifier.height(12.dp))
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Color(0xFFFF8C00))
                    }
                }
            }
        }
    }

    @Composable
    private fun TopicPicker(topic: SupportTopic, onSelect: (SupportTopic) -> Unit) {
        // Local open state for the dropdown; selecting an item or dismissing the menu closes it.
        val expanded = remember { mutableStateOf(false) }
        // Bordered box that opens a dropdown of the selectable topics.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(4.dp))
                .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { expanded.value = true }
                .padding(horizontal = 16.dp, vertical = 16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = topic.displayName,
                color = if (topic == SupportTopic.HELP) Color.White.copy(alpha = 0.6f) else Color.White,
            )
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // HELP is filtered out, so it can never be selected again once another topic is
                // chosen.
                SupportTopic.entries.filter { it != SupportTopic.HELP }.forEach { t ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(
                                interactionSource = remember(t.ordinal) { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // The choice is reported to the caller first, then the menu
                                // closes.
                                onSelect(t)
                                expanded.value = false
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = t.displayName, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }

    @Composable
    private fun AttachmentsRow(
        attachments: List<Attachment>,
        onPick: () -> Unit,
        onRemove: (Attachment) -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Attachments (${attachments.size}/$MAX_ATTACHMENTS)",
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                RipplelessButton(
                    text = "Add",
                    background = Color(0xFF373737),
                    modifier = Modifier.height(40.dp).width(96.dp),
                    enabled = attachments.size < MAX_ATTACHMENTS,
                    onClick = onPick,
                )
            }
            attachments.forEach { a ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "• ${a.filename}  (${a.data.size / 1024} KB)",
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clickable(
                                interactionSource = remember(a) { MutableInteractionSource() },
                                indication = null,
                            ) { onRemove(a) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Remove",
                            tint = Color.White.copy(alpha = 0.6f),
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun SupportTextField(
        value: String,
        onValueChange: (String) -> Unit,
        label: String,
        keyboardType: KeyboardType = KeyboardType.Text,
        singleLine: Boolean = true,
        minHeight: Dp = 0.dp,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .padding(vertical = 6.dp),
            label = { Text(text = label, color = Color.White.copy(alpha = 0.6f)) },
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = singleLine,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFFFF8C00),
                focusedBorderColor = Color(0xFFFF8C00),
                unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
            ),
        )
    }

    @Composable
    private fun RipplelessButton(
        text: String,
        background: Color,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ) {
        Box(
            modifier = modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(background.copy(alpha = if (enabled) 1f else 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = Color.White.copy(alpha = if (enabled) 1f else 0.4f),
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }

    // ---- Attachment ingestion -----------------------------------------

    private fun readAttachment(ctx: Context, uri: Uri): Attachment? {
        return try {
            // The display name comes from the content provider's OpenableColumns row, and the
            // cursor is closed by use. Otherwise the name falls back to the URI's last path
            // segment, then to "attachment".
            val filename = ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
            } ?: uri.lastPathSegment ?: "attachment"

            // The resolver's type is preferred; otherwise the extension is mapped, and a name
            // without a dot yields "" and ends as application/octet-stream.
            val mime = ctx.contentResolver.getType(uri) ?: run {
                val ext = filename.substringAfterLast('.', "").lowercase()
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
            }
            // A null stream means the content can't be opened, so the attachment is dropped rather
            // than sent empty. A file that no resize shrinks is read only to one byte past the
            // size limit, so a long video is refused without being loaded whole.
            val raw = ctx.contentResolver.openInputStream(uri)?.use { input ->
                if (mime.startsWith("image/")) input.readBytes()
                else ByteArray(MAX_ATTACHMENT_BYTES.toInt() + 1).let { buffer ->
                    var read = 0
                    // read returns -1 at the end of the stream, which takeIf turns into null and
                    // the elvis turns into break. A 10 MB video stops after 6,291,457 bytes.
                    while (read < buffer.size) read += input.read(buffer, read, buffer.size - read).takeIf { it >= 0 } ?: break
                    // copyOf trims the buffer to the bytes actually read, so a 200 KB file yields
                    // a 200 KB array.
                    buffer.copyOf(read)
                }
            } ?: return null

            // The image-or-not decision is made again inside maybeResizeImage; for non-images the
            // triple comes back unchanged.
            val (resizedData, resizedName, resizedMime) = maybeResizeImage(raw, filename, mime)
            Attachment(resizedName, resizedData, resizedMime)
        } catch (e: Exception) {
            Log.w(TAG, "readAttachment failed for $uri: ${e.message}")
            null
        }
    }

    /** If this attachment is an image larger than the resize limit, downsample + re-encode as JPEG. */
    private fun maybeResizeImage(
        data: ByteArray,
        originalName: String,
        mime: String,
    ): Triple<ByteArray, String, String> {
        // Non-image data is returned untouched; only images are decoded and re-encoded.
        if (!mime.startsWith("image/")) return Triple(data, originalName, mime)
        return try {
            // With inJustDecodeBounds set, decoding allocates no pixels; it only fills outWidth
            // and outHeight.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            val w = bounds.outWidth
            val h = bounds.outHeight
            // Data that does not decode leaves the bounds non-positive, and the image is returned
            // as it came.
            if (w <= 0 || h <= 0) return Triple(data, originalName, mime)
            val longest = max(w, h)
            // A 1600×1200 photo is at or under 1800 on its longest edge, so it keeps its format
            // and bytes.
            if (longest <= IMAGE_RESIZE_LONGEST_EDGE) return Triple(data, originalName, mime)

            var inSampleSize = 1
            // The power-of-two sample rate doubles only while the image would still be at least
            // 1800 after another halving, so the decoded edge stays at or above the target. For
            // 4032 px, 4032/2/1 = 2016 gives 2, then 4032/2/2 = 1008 stops, decoding about 2016
            // px.
            while (longest / 2 / inSampleSize >= IMAGE_RESIZE_LONGEST_EDGE) inSampleSize *= 2
            val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { this.inSampleSize = inSampleSize })
                ?: return Triple(data, originalName, mime)

            // Respect EXIF orientation so photos don't end up sideways.
            val angle = try {
                // Only the three plain rotations are handled; every other EXIF orientation value,
                // including the mirrored ones, is treated as no rotation.
                when (ExifInterface(data.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (_: Exception) { 0f }
            val rotated = if (angle != 0f) {
                val m = Matrix().apply { postRotate(angle) }
                val r = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
                // createBitmap can return the same instance when nothing changes, so the source is
                // recycled only when a new bitmap came back.
                if (r !== decoded) decoded.recycle()
                r
            } else decoded

            // Final pass: scale so the longest edge is IMAGE_RESIZE_LONGEST_EDGE.
            val targetSize = if (rotated.width >= rotated.height) {
                // Rotation happens first, so width and height here are the upright ones. A
                // landscape 2016×1512 becomes 1800 × (1512 × 1800 / 2016) = 1800×1350, and
                // coerceAtLeast(1) keeps very thin images from getting a zero side.
                IMAGE_RESIZE_LONGEST_EDGE to (rotated.height * IMAGE_RESIZE_LONGEST_EDGE / rotated.width).coerceAtLeast(1)
            } else {
                (rotated.width * IMAGE_RESIZE_LONGEST_EDGE / rotated.height).coerceAtLeast(1) to IMAGE_RESIZE_LONGEST_EDGE
            }
            val scaled = Bitmap.createScaledBitmap(
                rotated,
                targetSize.first,
                targetSize.second,
                true,
            )
            // The same identity check as after rotation, so a bitmap that is still in use is never
            // recycled.
            if (scaled !== rotated) rotated.recycle()

            val out = ByteArrayOutputStream()
            // The JPEG is written with quality 70, and the bitmap is recycled once its bytes are
            // in the stream.
            scaled.compress(Bitmap.CompressFormat.JPEG, IMAGE_RESIZE_JPEG_QUALITY, out)
            scaled.recycle()
            // "photo.heic" becomes "photo.jpg"; a name without a dot keeps its whole name before
            // ".jpg".
            val baseName = originalName.substringBeforeLast('.', originalName)
            Triple(out.toByteArray(), "$baseName.jpg", "image/jpeg")
        } catch (e: Exception) {
            Log.w(TAG, "Image resize failed for $originalName: ${e.message}")
            Triple(data, originalName, mime)
        }
    }

    // ---- Submission ----------------------------------------------------

    /** Submits the form through [ZendeskSupportService] and returns whether it succeeded. */
    internal suspend fun submitForm(
        zendeskAppName: String,
        appId: String,
        email: String,
        topic: SupportTopic,
        subject: String,
        description: String,
        attachments: List<Attachment>,
    ): Boolean {
        // requireContext throws if the fragment is no longer attached when the coroutine reaches
        // this point.
        val ctx = requireContext()
        return ZendeskSupportService.submit(
            context = ctx,
            zendeskAppName = zendeskAppName,
            appId = appId,
            email = email,
            topicZendeskValue = topic.zendeskValue,
            subject = subject,
            description = description,
            attachments = attachments.map { SupportAttachment(it.filename, it.data, it.mimeType) },
        ).success
    }
}
