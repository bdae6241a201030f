/*
 * Builds name-keyed lookup maps for each resource kind on Res, each filled once on first read
 * through lazy. Only the drawable map gets entries, from _collectCommonMainDrawable0Resources; the
 * string, string-array, plural and font maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package velnevex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

internal val Res.allDrawableResources: Map<String, DrawableResource> by
    lazy {
        mutableMapOf<String, DrawableResource>().apply {
            // Fills the map in place through the apply receiver; keys are bare names such as
            // logo_03, without the drawable: prefix.
            _collectCommonMainDrawable0Resources(this)
        }
    }

internal val Res.allStringResources: Map<String, StringResource> by
    lazy {
        // The empty apply block leaves this map with no entries, so any lookup by name returns
        // null.
        mutableMapOf<String, StringResource>().apply {
        }
    }

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by
    lazy {
        mutableMapOf<String, StringArrayResource>().apply {
        }
    }

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by
    lazy {
        mutableMapOf<String, PluralStringResource>().apply {
        }
    }

internal val Res.allFontResources: Map<String, FontResource> by
    lazy {
        mutableMapOf<String, FontResource>().apply {
        }
    }
