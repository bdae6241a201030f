/*
 * Defines Res, the root for reading raw resource bytes or URIs by relative path; its empty nested
 * objects act as receivers for the per-kind extension properties declared alongside it.
 */
package velnevex.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi

@OptIn(InternalResourceApi::class)
internal object Res {
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/velnevex.composeapp.generated.resources/${path}")

  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/velnevex.composeapp.generated.resources/${path}")

  object drawable {
  }

  object string {
  }

  object font {
  }

  object plurals {
  }

  object array {
  }
}
