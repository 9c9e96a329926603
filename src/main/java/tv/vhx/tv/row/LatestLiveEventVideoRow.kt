package tv.vhx.tv.row

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import tv.vhx.tv.adapter.ItemsRowAdapter

/** A live event's latest video, as the one card of its row; the live check swaps the card as the video's state changes. */
class LatestLiveEventVideoRow(header: HeaderItem, adapter: ItemsRowAdapter) : ListRow(header, adapter)
