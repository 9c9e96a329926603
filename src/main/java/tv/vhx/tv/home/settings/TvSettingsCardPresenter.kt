/*
 * Binds a Settings entry to a card showing its title and, for options only, the preference's
 * summary.
 */
package tv.vhx.tv.home.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import tv.vhx.R

/** A row of the settings grid: the title, and an option's value. */
class TvSettingsCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_settings_card, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val settings = item as Settings
        viewHolder.view.findViewById<TextView>(R.id.tv_settings_card_title)?.text = settings.title
        // Entries that are not options, and options whose summary is null such as string
        // preferences, leave the value text empty.
        viewHolder.view.findViewById<TextView>(R.id.tv_settings_card_value)?.text = (settings as? Settings.Option)?.preference?.summary
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
}
