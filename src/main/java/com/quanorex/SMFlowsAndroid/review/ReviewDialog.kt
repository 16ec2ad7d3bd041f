/*
 * Shows an in-app review prompt as a non-cancellable dialog fragment whose whole body is drawn
 * with Compose. showDialog attaches the fragment; onCreateView reads the styling and text
 * resources from ReviewManager.instance.config and renders ReviewContent with them; onStart then
 * sizes the window and clears its background. The dialog closes only through the close icon or the
 * action button, and the button also hands the host activity to
 * ReviewManager.instance.requestReviewToApi.
 */
package com.quanorex.SMFlowsAndroid.review

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.quanorex.SMFlowsAndroid.general.utils.NoRipple

internal class ReviewDialog : DialogFragment() {

    companion object {
        /**
         * Creates a new fragment on each call and shows it through the given manager, which owns
         * its lifecycle from then on.
         */
        fun showDialog(supportFragmentManager: FragmentManager) {
            val dialog = ReviewDialog()
            dialog.show(supportFragmentManager, ReviewDialog.javaClass.simpleName)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme while removing the title bar, so only the Compose
        // content appears.
        setStyle(STYLE_NO_TITLE, 0)
        // With this false, back presses and outside touches do not close the dialog, so the close
        // icon and the button are the only ways out.
        isCancelable = false
    }

    /**
     * The ComposeView replaces an XML layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            MaterialTheme {
                NoRipple {
                    // The config is read from the singleton when the content is composed, so the
                    // dialog shows whatever config ReviewManager holds at that point.
                    val config = ReviewManager.instance.config
                    ReviewContent(config = config,
                        onDismiss = { dialog?.dismiss() }
                    )
                }
            }
        }

        return composeView
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart. Its width is 90% of the screen in pixels, for example 1080
        // px gives 972 px, and the height wraps the content.
        dialog?.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A transparent window background lets the 28dp rounded corners of the Surface show
        // instead of the default rectangular dialog frame.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    @Composable
    fun ReviewContent(
        config: ReviewUiConfig,
        onDismiss: () -> Unit,
    ) {
        val context = LocalContext.current

        // Converts the screen width from pixels to dp so the image can be sized from it. For
        // example, 1080 px at density 2.625 is about 411 dp, which gives an image of roughly 370
        // by 165 dp.
        val screenWidthDp = with(LocalDensity.current) {
            context.resources.displayMetrics.widthPixels.toDp()
        }

        Surface(
            shape = RoundedCornerShape(28.dp),
            color = colorResource(id = config.bgColorRes())
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The padding comes after size, so it shrinks the drawing area inside the
                    // fixed box. Fit images are inset 25dp on every side, while other scale types
                    // run edge to edge with only a 10dp gap below.
                    Image(
                        painter = painterResource(id = config.getImageRes()),
                        contentDescription = null,
                        modifier = Modifier
                            .size(
                                width = screenWidthDp * 0.9f,
                                height = screenWidthDp * 0.4f
                            )
                            .padding(
                                top = if (config.getImageCropType() == ContentScale.Fit) 25.dp else 0.dp,
                                bottom = if (config.getImageCropType() == ContentScale.Fit) 25.dp else 10.dp
                            )
                            .padding(horizontal = if (config.getImageCropType() == ContentScale.Fit) 25.dp else 0.dp),
                        contentScale = config.getImageCropType()
                    )

                    Text(
                        text = stringResource(id = config.getTitleText()),
                        color = colorResource(id = ReviewManager.instance.config.textColorRes()),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                    )

                    Text(
                        text = stringResource(id = config.getAppNameText()),
                        color = colorResource(id = ReviewManager.instance.config.getAppNameTextColor()),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                    )

                    Text(
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                        text = stringResource(id = config.getDescriptionText()),
                        color = colorResource(id = ReviewManager.instance.config.textColorRes()),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                    )

                    // Remembered so the same source survives recomposition. Together with
                    // indication = null, pressing the button shows no visual feedback.
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .padding(top = 14.dp, bottom = 12.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(color = colorResource(id = config.accentColorRes()))
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = {
                                    activity?.let {
                                        // Runs only while the fragment is attached to an activity;
                                        // if activity is null the click does nothing. The dialog
                                        // is dismissed first, then the review request is started
                                        // with that activity.
                                        onDismiss.invoke()
                                        ReviewManager.instance.requestReviewToApi(it)
                                    }
                                }
                            )
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Resolves the label through the fragment's getString rather than the
                        // Compose stringResource used for the other texts.
                        Text(
                            text = getString(config.getButtonText()),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = colorResource(id = config.buttonContinueTextColorRes()),
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }

                // The close box is declared after the Column in the same Box, so it is drawn on
                // top of the image at the top-start corner.
                val interactionSourceClose = remember { MutableInteractionSource() }
                // A 40dp clickable area surrounds the 24dp icon, which gives a larger touch
                // target. It has no press indication, matching the main button.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp)
                        .size(40.dp)
                        .clickable(
                            interactionSource = interactionSourceClose,
                            onClick = { onDismiss() },
                            indication = null
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The tint is the text colour at 75% alpha, so the icon is less prominent than
                    // the text.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "close review dialog",
                        modifier = Modifier.size(24.dp),
                        tint = colorResource(id = config.textColorRes()).copy(alpha = .75f)
                    )
                }
            }
        }
    }

    /**
     * Adds nothing beyond the base behaviour. Both the close icon and the button reach this
     * callback through dialog?.dismiss().
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
