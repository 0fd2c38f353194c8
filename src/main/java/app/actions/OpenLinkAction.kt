/*
 * Opens a link with an ACTION_VIEW intent after appending href as is to a fixed site base, so href
 * must supply its own leading slash; both kinds do the same.
 */
package app.actions

import android.content.Intent
import android.net.Uri
import ru.welvirix.app.MainActivity

class OpenLinkAction(val activity: MainActivity, val kind: Int) : (String) -> Unit {
    override fun invoke(href: String) {
        when (kind) {
            0 -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://parts-portal.example$href")))
            else -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://parts-portal.example$href")))
        }
    }
}
