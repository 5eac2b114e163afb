/*
 * Holds each fixed piece of composable content the albums screen shows as one long-lived lambda in
 * a single object: titles, dialog button labels, icons, empty-state and error text, and image
 * placeholders. Each value is built once, the first time the object is touched. The build wraps a
 * composable body in composableLambdaInstance with an integer key and a false flag, then casts the
 * result to a plain function type. The function types match slot parameters of Material 3 and Coil
 * composables. These slots invoke a value with a Composer and an Int, plus a RowScope or a
 * SubcomposeAsyncImageScope and a load state where the slot supplies one. No lambda reads or
 * writes shared state, so one instance per value serves every caller, and call order never
 * matters.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.belvavan.backyapp.R

// Shared composable lambdas of the albums screen, each held once under a fixed key.
@Suppress("UNCHECKED_CAST")
internal object AlbumsScreenComposableLambdas {
  /**
   * The first argument is this lambda's integer key, which the composer uses to identify it. The
   * cast turns the returned lambda object into a plain (Composer, Int) -> Unit that a slot can
   * call with the current composer and its change flags. The file-wide suppression exists because
   * this cast to a generic function type is unchecked.
   */
  internal val navigateToEditText: (Composer, Int) -> Unit = composableLambdaInstance(-878200112, false, @Composable {
      // Padding of 16 dp on every side adds 32 dp to both the measured width and height. For
      // example, a line of text 200 dp wide takes a 232 dp box.
      Text(
          text = "Navigate to edit screen with albumId = 0",
          modifier = Modifier.padding(16.dp),
      )
  }) as (Composer, Int) -> Unit

  /**
   * The tint is onPrimary, the Material color meant for content drawn on primary-colored surfaces,
   * so the plus stays readable against such a container.
   */
  internal val addAlbumIcon: (Composer, Int) -> Unit = composableLambdaInstance(77420744, false, @Composable {
      // wrapContentSize lets the icon keep its own intrinsic size instead of stretching. If the
      // slot offers more room than that, Alignment.Center places the icon in the middle of the
      // extra space.
      Icon(
          imageVector = Icons.Default.Add,
          contentDescription = "Add Album",
          modifier = Modifier.wrapContentSize(Alignment.Center),
          tint = MaterialTheme.colorScheme.onPrimary,
      )
  }) as (Composer, Int) -> Unit

  /**
   * The same "Albums" title appears again in albumsTitle2 under a different key, so the two are
   * separate instances with separate identities.
   */
  internal val albumsTitle: (Composer, Int) -> Unit = composableLambdaInstance(1072847525, false, @Composable {
      Text("Albums")
  }) as (Composer, Int) -> Unit

  internal val loadErrorText: (Composer, Int) -> Unit = composableLambdaInstance(1913752689, false, @Composable {
      // Only bottom padding is set, so the 8 dp gap appears between this heading and whatever the
      // enclosing layout places after it.
      Text(
          text = "Failed to load albums:",
          modifier = Modifier.padding(bottom = 8.dp),
      )
  }) as (Composer, Int) -> Unit

  internal val retryButton: (Composer, Int) -> Unit = composableLambdaInstance(741182222, false, @Composable {
      // The 8 dp top padding spaces the whole button away from whatever sits above it, without
      // changing the button's own inner padding.
      Button(
          onClick = {},
          modifier = Modifier.padding(top = 8.dp),
      ) {
          // The trailing lambda is the Button's RowScope content, here a single fixed label.
          Text("RETRY")
      }
  }) as (Composer, Int) -> Unit

  internal val albumsTitle2: (Composer, Int) -> Unit = composableLambdaInstance(-1317351856, false, @Composable {
      Text("Albums")
  }) as (Composer, Int) -> Unit

  internal val loadErrorText2: (Composer, Int) -> Unit = composableLambdaInstance(1805044973, false, @Composable {
      // Same body as loadErrorText; each instance is still created and held on its own when the object
      // initializes.
      Text(
          text = "Failed to load albums:",
          modifier = Modifier.padding(bottom = 8.dp),
      )
  }) as (Composer, Int) -> Unit

  /**
   * This one lambda emits two Text calls. How they are arranged comes entirely from the layout
   * that invokes the slot: a Column stacks them, a Row places them side by side.
   */
  internal val emptyAlbumsText: (Composer, Int) -> Unit = composableLambdaInstance(119743693, false, @Composable {
      // TextAlign.Center centers lines within the text's own width. It only shows when the text
      // spans several lines or is given more width than it needs.
      Text(
          text = "Start adding albums!",
          style = MaterialTheme.typography.bodyLarge,
          textAlign = TextAlign.Center,
          modifier = Modifier.padding(top = 16.dp),
      )
      // copy changes only the alpha channel, so the hint keeps onSurface's hue at 70 percent
      // opacity. That makes it read as secondary to the bodyLarge heading above it.
      Text(
          text = "Tap the + button to create your first album.",
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
          textAlign = TextAlign.Center,
          modifier = Modifier.padding(top = 8.dp),
      )
  }) as (Composer, Int) -> Unit

  internal val startAddingAlbumsText: (Composer, Int) -> Unit = composableLambdaInstance(1247360618, false, @Composable {
      // A plain variant of the heading in emptyAlbumsText, with no alignment or padding, so spacing
      // depends fully on the caller.
      Text(
          text = "Start adding albums!",
          style = MaterialTheme.typography.bodyLarge,
      )
  }) as (Composer, Int) -> Unit

  internal val loadingAlbumsText: (Composer, Int) -> Unit = composableLambdaInstance(237869366, false, @Composable {
      Text("Loading albums...")
  }) as (Composer, Int) -> Unit

  internal val addAlbumTitle: (Composer, Int) -> Unit = composableLambdaInstance(-1561243563, false, @Composable {
      Text("Add Album")
  }) as (Composer, Int) -> Unit

  /**
   * The 16 dp bottom padding separates this prompt from the input or content that follows in the
   * same layout.
   */
  internal val newAlbumPrompt: (Composer, Int) -> Unit = composableLambdaInstance(934610804, false, @Composable {
      Text(
          text = "Enter the title for the new album.",
          style = MaterialTheme.typography.bodyMedium,
          textAlign = TextAlign.Center,
          modifier = Modifier.padding(bottom = 16.dp),
      )
  }) as (Composer, Int) -> Unit

  /**
   * Create and Cancel here take no RowScope, so they fit slots typed as plain (Composer, Int) ->
   * Unit rather than button row content.
   */
  internal val createLabel: (Composer, Int) -> Unit = composableLambdaInstance(-864502125, false, @Composable {
      Text("Create")
  }) as (Composer, Int) -> Unit

  internal val cancelLabel: (Composer, Int) -> Unit = composableLambdaInstance(1631352242, false, @Composable {
      Text("Cancel")
  }) as (Composer, Int) -> Unit

  internal val moreOptionsIcon: (Composer, Int) -> Unit = composableLambdaInstance(-167760687, false, @Composable {
      // No tint is passed, so the icon uses the content color supplied by its surroundings.
      // moreOptionsRowIcon draws the same icon but pins it to onSurface.
      Icon(
          imageVector = Icons.Default.MoreVert,
          contentDescription = "More options",
      )
  }) as (Composer, Int) -> Unit

  internal val renameMenuText: (Composer, Int) -> Unit = composableLambdaInstance(-1966873616, false, @Composable {
      // An explicit onSurface color overrides any content color the enclosing menu or container
      // would provide.
      Text(
          text = "Rename",
          color = MaterialTheme.colorScheme.onSurface,
      )
  }) as (Composer, Int) -> Unit

  internal val deleteMenuText: (Composer, Int) -> Unit = composableLambdaInstance(528980751, false, @Composable {
      Text(
          text = "Delete",
          color = MaterialTheme.colorScheme.onSurface,
      )
  }) as (Composer, Int) -> Unit

  /**
   * The RowScope parameter is ignored. It exists only so the function type matches slots declared
   * as RowScope content, such as a Button's content lambda.
   */
  internal val moreOptionsRowIcon: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1026472009, false, @Composable { _: RowScope ->
      Icon(
          imageVector = Icons.Default.MoreVert,
          contentDescription = "More options",
          tint = MaterialTheme.colorScheme.onSurface,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val renameTitle: (Composer, Int) -> Unit = composableLambdaInstance(1333268240, false, @Composable {
      // fontWeight overrides only the weight of the bodyLarge style. Size, line height and the
      // other style fields are kept.
      Text(
          text = "Rename",
          style = MaterialTheme.typography.bodyLarge,
          fontWeight = FontWeight.Medium,
      )
  }) as (Composer, Int) -> Unit

  internal val renameLabel: (Composer, Int) -> Unit = composableLambdaInstance(1154256790, false, @Composable {
      Text("Rename")
  }) as (Composer, Int) -> Unit

  internal val cancelLabel2: (Composer, Int) -> Unit = composableLambdaInstance(-1161222131, false, @Composable {
      Text("Cancel")
  }) as (Composer, Int) -> Unit

  internal val deleteLabel: (Composer, Int) -> Unit = composableLambdaInstance(653234372, false, @Composable {
      Text("Delete")
  }) as (Composer, Int) -> Unit

  /**
   * This and the other RowScope "Cancel" lambdas below have identical bodies but distinct keys, so
   * each is a separate object that renders the same label.
   */
  internal val cancelRowLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(938015747, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val deleteLabel2: (Composer, Int) -> Unit = composableLambdaInstance(969261404, false, @Composable {
      Text("Delete")
  }) as (Composer, Int) -> Unit

  internal val cancelRowLabel2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(82862212, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val deleteLabel3: (Composer, Int) -> Unit = composableLambdaInstance(114107869, false, @Composable {
      Text("Delete")
  }) as (Composer, Int) -> Unit

  /**
   * Modifier order matters here. fillMaxSize first takes the whole available area, then padding
   * insets the icon by 48 dp per side. A 300 dp square therefore leaves a 204 dp icon, tinted
   * onSurfaceVariant at half opacity.
   */
  internal val albumCoverPlaceholder: (Composer, Int) -> Unit = composableLambdaInstance(-718095108, false, @Composable {
      Icon(
          painter = painterResource(R.drawable.ic_album_placeholder),
          contentDescription = "Album cover",
          tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
          modifier = Modifier.fillMaxSize().padding(48.dp),
      )
  }) as (Composer, Int) -> Unit

  /**
   * The check icon carries contentDescription "Save", so accessibility services announce the
   * action rather than the shape.
   */
  internal val saveRowIcon: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-772291323, false, @Composable { _: RowScope ->
      Icon(
          imageVector = Icons.Default.Check,
          contentDescription = "Save",
          tint = MaterialTheme.colorScheme.onSurface,
      )
  }) as (RowScope, Composer, Int) -> Unit

  /**
   * The close icon is described as "Cancel" for the same reason, and its tint is fixed to
   * onSurface regardless of the row's container.
   */
  internal val cancelRowIcon: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1858270019, false, @Composable { _: RowScope ->
      Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Cancel",
          tint = MaterialTheme.colorScheme.onSurface,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val createLabel2: (Composer, Int) -> Unit = composableLambdaInstance(-741045666, false, @Composable {
      Text("Create")
  }) as (Composer, Int) -> Unit

  internal val cancelLabel3: (Composer, Int) -> Unit = composableLambdaInstance(551649059, false, @Composable {
      Text("Cancel")
  }) as (Composer, Int) -> Unit

  /**
   * Plain-slot Save label; saveLabel2 has the same body under another key.
   */
  internal val saveLabel: (Composer, Int) -> Unit = composableLambdaInstance(-895141468, false, @Composable {
      Text("Save")
  }) as (Composer, Int) -> Unit

  internal val cancelRowLabel3: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1670948736, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelRowLabel4: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(399364385, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelRowLabel5: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-772305078, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelRowLabel6: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1812184043, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelRowLabel7: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1924130906, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelRowLabel8: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-708260611, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelRowLabel9: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1581321858, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  /**
   * Setting color to primary overrides the content color that the row's container would otherwise
   * pass down. This holds for every primary-colored label below.
   */
  internal val createPrimaryRowLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(235082283, false, @Composable { _: RowScope ->
      Text(
          text = "Create",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelPrimaryRowLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-4055838, false, @Composable { _: RowScope ->
      Text(
          text = "Cancel",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelPrimaryRowLabel2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1212919546, false, @Composable { _: RowScope ->
      Text(
          text = "Cancel",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val savePrimaryRowLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(35590397, false, @Composable { _: RowScope ->
      Text(
          text = "Save",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val saveLabel2: (Composer, Int) -> Unit = composableLambdaInstance(-1079409719, false, @Composable {
      Text("Save")
  }) as (Composer, Int) -> Unit

  internal val savePrimaryRowLabel2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-177338544, false, @Composable { _: RowScope ->
      Text(
          text = "Save",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelPrimaryRowLabel3: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1891428807, false, @Composable { _: RowScope ->
      Text(
          text = "Cancel",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  /**
   * A fixed text drawn in bodySmall with onSurfaceVariant. It takes no parameters, so the
   * displayed figures never change between calls.
   */
  internal val storageUsageText: (Composer, Int) -> Unit = composableLambdaInstance(1933437112, false, @Composable {
      Text(
          text = "0 / 50 MB",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
      )
  }) as (Composer, Int) -> Unit

  /**
   * RowScope variant of "Load More". loadMorePrimaryLabel and loadMoreLabel give plain-slot versions, one in
   * primary and one in the inherited color.
   */
  internal val loadMorePrimaryRowLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1699743919, false, @Composable { _: RowScope ->
      Text(
          text = "Load More",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelPrimaryRowLabel4: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1878230790, false, @Composable { _: RowScope ->
      Text(
          text = "Cancel",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val deletePrimaryRowLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1562122237, false, @Composable { _: RowScope ->
      Text(
          text = "Delete",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelPrimaryRowLabel5: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1983989356, false, @Composable { _: RowScope ->
      Text(
          text = "Cancel",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val renamePrimaryRowLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1812368903, false, @Composable { _: RowScope ->
      Text(
          text = "Rename",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val renamePrimaryRowLabel2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(147962949, false, @Composable { _: RowScope ->
      Text(
          text = "Rename",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  /**
   * Plain-slot Rename and Create labels for slots that do not supply a RowScope.
   */
  internal val renameLabel2: (Composer, Int) -> Unit = composableLambdaInstance(1843614560, false, @Composable {
      Text("Rename")
  }) as (Composer, Int) -> Unit

  internal val createLabel3: (Composer, Int) -> Unit = composableLambdaInstance(1689518758, false, @Composable {
      Text("Create")
  }) as (Composer, Int) -> Unit

  internal val deletePrimaryRowLabel2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-2015831736, false, @Composable { _: RowScope ->
      Text(
          text = "Delete",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelPrimaryRowLabel6: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(457899917, false, @Composable { _: RowScope ->
      Text(
          text = "Cancel",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  internal val cancelPrimaryRowLabel7: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1487369418, false, @Composable { _: RowScope ->
      Text(
          text = "Cancel",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  /**
   * Same wording as loadMorePrimaryRowLabel but typed without RowScope, so it fits a different kind of slot.
   */
  internal val loadMorePrimaryLabel: (Composer, Int) -> Unit = composableLambdaInstance(-723025261, false, @Composable {
      Text(
          text = "Load More",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (Composer, Int) -> Unit

  internal val cancelLabel4: (Composer, Int) -> Unit = composableLambdaInstance(1478280693, false, @Composable {
      Text("Cancel")
  }) as (Composer, Int) -> Unit

  internal val loadMoreLabel: (Composer, Int) -> Unit = composableLambdaInstance(1041482941, false, @Composable {
      Text("Load More")
  }) as (Composer, Int) -> Unit

  internal val deleteLabel4: (Composer, Int) -> Unit = composableLambdaInstance(644511706, false, @Composable {
      Text("Delete")
  }) as (Composer, Int) -> Unit

  internal val cancelRowLabel10: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(901367989, false, @Composable { _: RowScope ->
      Text("Cancel")
  }) as (RowScope, Composer, Int) -> Unit

  internal val deletePrimaryRowLabel3: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1044087316, false, @Composable { _: RowScope ->
      Text(
          text = "Delete",
          color = MaterialTheme.colorScheme.primary,
      )
  }) as (RowScope, Composer, Int) -> Unit

  /**
   * Error slot for Coil's SubcomposeAsyncImage. The failure state is ignored, so every error shows
   * the same placeholder. with(scope) is needed because matchParentSize comes from BoxScope, which
   * SubcomposeAsyncImageScope extends. matchParentSize sizes the icon to the image box without
   * affecting the box's own size. The 48 dp padding then insets it, so a 160 dp box leaves a 64 dp
   * icon.
   */
  internal val coverErrorIcon: (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int) -> Unit = composableLambdaInstance(160002653, false, @Composable { scope: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error ->
      Icon(
          painter = painterResource(R.drawable.ic_album_placeholder),
          contentDescription = "Album cover",
          tint = MaterialTheme.colorScheme.primary,
          modifier = with(scope) { Modifier.matchParentSize() }.padding(48.dp),
      )
  }) as (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int) -> Unit

  /**
   * Loading slot: size pins the spinner to 24 dp. The 2 dp stroke is half of Material 3's default
   * 4 dp, keeping the ring thin at that small size.
   */
  internal val coverLoadingSpinner: (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading, Composer, Int) -> Unit = composableLambdaInstance(1005676070, false, @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
      CircularProgressIndicator(
          modifier = Modifier.size(24.dp),
          color = MaterialTheme.colorScheme.primary,
          strokeWidth = 2.dp,
      )
  }) as (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading, Composer, Int) -> Unit

  /**
   * Same error placeholder as coverErrorIcon, primary-tinted with 48 dp inset, held as its own instance
   * under another key.
   */
  internal val coverErrorIcon2: (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int) -> Unit = composableLambdaInstance(-763018064, false, @Composable { scope: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error ->
      Icon(
          painter = painterResource(R.drawable.ic_album_placeholder),
          contentDescription = "Album cover",
          tint = MaterialTheme.colorScheme.primary,
          modifier = with(scope) { Modifier.matchParentSize() }.padding(48.dp),
      )
  }) as (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int) -> Unit

  /**
   * No size modifier is given, so the indicator takes its default size. Only the stroke is thinned
   * to 2 dp.
   */
  internal val loadingSpinner: (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading, Composer, Int) -> Unit = composableLambdaInstance(-280077567, false, @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
      CircularProgressIndicator(
          strokeWidth = 2.dp,
      )
  }) as (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading, Composer, Int) -> Unit

  /**
   * Error placeholder with only 8 dp inset and an onSurfaceVariant tint. A 56 dp box leaves a 40
   * dp icon, so the icon keeps most of a small image area.
   */
  internal val coverErrorIconOnSurfaceVariant: (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int) -> Unit = composableLambdaInstance(2141612299, false, @Composable { scope: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error ->
      Icon(
          painter = painterResource(R.drawable.ic_album_placeholder),
          contentDescription = "Album cover",
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = with(scope) { Modifier.matchParentSize() }.padding(8.dp),
      )
  }) as (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int) -> Unit

  /**
   * Same loading indicator body as loadingSpinner, under its own key.
   */
  internal val loadingSpinner2: (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading, Composer, Int) -> Unit = composableLambdaInstance(-886531536, false, @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
      CircularProgressIndicator(
          strokeWidth = 2.dp,
      )
  }) as (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading, Composer, Int) -> Unit

  /**
   * Error placeholder with 16 dp inset and an onSurface tint. A 96 dp box leaves a 64 dp icon,
   * sized with matchParentSize as in coverErrorIcon.
   */
  internal val coverErrorIconOnSurface: (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int) -> Unit = composableLambdaInstance(1241413562, false, @Composable { scope: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error ->
      Icon(
          painter = painterResource(R.drawable.ic_album_placeholder),
          contentDescription = "Album cover",
          tint = MaterialTheme.colorScheme.onSurface,
          modifier = with(scope) { Modifier.matchParentSize() }.padding(16.dp),
      )
  }) as (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error, Composer, Int) -> Unit
}
