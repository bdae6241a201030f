/*
 * Declares one DrawableResource per image as an extension property on Res.drawable, and registers
 * all eight under their short names in the map that allDrawableResources fills. Each property is
 * lazy, so its DrawableResource is built on first access and reused after that. Every resource
 * holds a single ResourceItem with an empty qualifier set and a full path under the shared
 * composeResources folder.
 */
@file:OptIn(InternalResourceApi::class)

package velnevex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

private const val MD: String = "composeResources/velnevex.composeapp.generated.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("fondo_splash", Res.drawable.fondo_splash)
  map.put("gerencia_background", Res.drawable.gerencia_background)
  map.put("login_background", Res.drawable.login_background)
  map.put("logo_03", Res.drawable.logo_03)
  map.put("pedidosya_logo", Res.drawable.pedidosya_logo)
  map.put("rappi_logo", Res.drawable.rappi_logo)
  map.put("ubereats_logo", Res.drawable.ubereats_logo)
}

/**
 * The id carries a drawable: prefix while the map key does not; the file on disk uses a hyphen,
 * compose-multiplatform.xml, although the property name uses an underscore.
 */
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource(
  "drawable:compose_multiplatform", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/velnevex.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
  )
)
}

internal val Res.drawable.fondo_splash: DrawableResource by lazy {
      DrawableResource(
  "drawable:fondo_splash", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/velnevex.composeapp.generated.resources/drawable/fondo_splash.jpg", -1, -1),
  )
)
}

internal val Res.drawable.gerencia_background: DrawableResource by lazy {
      DrawableResource(
  "drawable:gerencia_background", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/velnevex.composeapp.generated.resources/drawable/gerencia_background.jpg", -1, -1),
  )
)
}

internal val Res.drawable.login_background: DrawableResource by lazy {
      DrawableResource(
  "drawable:login_background", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/velnevex.composeapp.generated.resources/drawable/login_background.jpg", -1, -1),
  )
)
}

internal val Res.drawable.logo_03: DrawableResource by lazy {
      DrawableResource(
  "drawable:logo_03", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/velnevex.composeapp.generated.resources/drawable/logo_03.png", -1, -1),
  )
)
}

internal val Res.drawable.pedidosya_logo: DrawableResource by lazy {
      DrawableResource(
  "drawable:pedidosya_logo", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/velnevex.composeapp.generated.resources/drawable/pedidosya_logo.png", -1, -1),
  )
)
}

internal val Res.drawable.rappi_logo: DrawableResource by lazy {
      DrawableResource(
  "drawable:rappi_logo", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/velnevex.composeapp.generated.resources/drawable/rappi_logo.png", -1, -1),
  )
)
}

internal val Res.drawable.ubereats_logo: DrawableResource by lazy {
      DrawableResource(
  "drawable:ubereats_logo", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/velnevex.composeapp.generated.resources/drawable/ubereats_logo.png", -1, -1),
  )
)
}
