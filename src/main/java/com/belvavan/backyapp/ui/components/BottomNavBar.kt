/*
 * Draws a floating, rounded bottom bar with four tabs (Feed, Pictures, Albums and Search) and
 * converts between a pager page number and a tab. When onboarding is shown, it occupies pager page
 * 0 and pushes every tab page up by one, so both conversion functions take that flag. Search has
 * no pager page and is never returned for one. The bar itself holds no state. It highlights the
 * item whose tab index equals selectedIndex and passes a tapped item's list position to the
 * caller.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoAlbum
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

val galleryBottomNavReservedHeight = 88.dp

/**
 * Returns null for any page that is not a tab, such as the onboarding page 0, negative pages or
 * pages past the last tab. For example, page 2 gives Pictures with onboarding and Albums without
 * it.
 */
fun galleryBottomNavTabForPagerPage(
    page: Int,
    showOnboarding: Boolean,
): GalleryBottomNavTab? = when {
    showOnboarding && page == 1 -> GalleryBottomNavTab.Feed
    showOnboarding && page == 2 -> GalleryBottomNavTab.Pictures
    showOnboarding && page == 3 -> GalleryBottomNavTab.Albums
    !showOnboarding && page == 0 -> GalleryBottomNavTab.Feed
    !showOnboarding && page == 1 -> GalleryBottomNavTab.Pictures
    !showOnboarding && page == 2 -> GalleryBottomNavTab.Albums
    else -> null
}

/**
 * This is the inverse of galleryBottomNavTabForPagerPage, and the two must keep the same offsets.
 * For example, Albums with onboarding gives 3, and page 3 maps back to Albums. Search gives null
 * because it has no page.
 */
fun galleryPagerPageForBottomNavTab(
    tab: GalleryBottomNavTab,
    showOnboarding: Boolean,
): Int? = when (tab) {
    GalleryBottomNavTab.Feed -> if (showOnboarding) 1 else 0
    GalleryBottomNavTab.Pictures -> if (showOnboarding) 2 else 1
    GalleryBottomNavTab.Albums -> if (showOnboarding) 3 else 2
    GalleryBottomNavTab.Search -> null
}

/**
 * The 0.92 alpha lets content behind the floating bar show through faintly.
 */
private val NavBarBackground = Color(0xFF3A3A3A).copy(alpha = 0.92f)
private val NavItemSelectedBackground = Color(0xFF5C5C5C)
private val NavItemActiveColor = Color.White
private val NavItemInactiveColor = Color(0xFFAAAAAA)

/**
 * selected is worked out by the caller on each composition, not stored.
 */
private data class NavItem(
    val label: String,
    val icon: ImageVector,
    val selected: Boolean,
)

/**
 * Selection compares selectedIndex with each tab's index property. The click callback receives the
 * item's position in the items list instead, which runs from Feed at 0 to Search at 3.
 */
@Composable
fun GalleryBottomNavBar(
    modifier: Modifier = Modifier,
    selectedIndex: Int = GalleryBottomNavTab.Pictures.index,
    onItemClick: (Int) -> Unit = {},
) {
    val items = listOf(
        NavItem("Feed", Icons.Outlined.DynamicFeed, selectedIndex == GalleryBottomNavTab.Feed.index),
        NavItem("Pictures", Icons.Outlined.Image, selectedIndex == GalleryBottomNavTab.Pictures.index),
        NavItem("Albums", Icons.Outlined.PhotoAlbum, selectedIndex == GalleryBottomNavTab.Albums.index),
        NavItem("Search", Icons.Outlined.Search, selectedIndex == GalleryBottomNavTab.Search.index),
    )

    // navigationBarsPadding comes before the extra padding, so the bar first clears the system
    // navigation inset. It then floats 20dp from each side and 10dp above that inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = NavBarBackground,
            shadowElevation = 8.dp,
            tonalElevation = 0.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The index passed on is the item's place in the list above, so reordering the
                // list changes what callers receive.
                items.forEachIndexed { index, item ->
                    GalleryBottomNavItem(
                        item = item,
                        onClick = { onItemClick(index) },
                    )
                }
            }
        }
    }
}

@Composable
private fun GalleryBottomNavItem(
    item: NavItem,
    onClick: () -> Unit,
) {
    // The same tint is used for the icon and the label, so both change together when the item is
    // selected.
    val tint = if (item.selected) NavItemActiveColor else NavItemInactiveColor
    // clip comes first so the selected background and the click ripple both stay inside the 20dp
    // rounded shape. padding comes after clickable, so the padded area also responds to taps.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (item.selected) NavItemSelectedBackground else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = item.icon,
            contentDescription = item.label,
            tint = tint,
            modifier = Modifier.size(22.dp),
        )
        Spacer(modifier = Modifier.height(2.dp))
        // labelSmall is taken from the current MaterialTheme, while the colour always follows the
        // selection tint.
        Text(
            text = item.label,
            style = MaterialTheme.typography.labelSmall,
            color = tint,
        )
    }
}
