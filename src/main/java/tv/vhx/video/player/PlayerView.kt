package tv.vhx.video.player

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import tv.vhx.R

/** The phone player's screen: the picture, a spinner while loading, and a button for each action its [State] offers. */
class PlayerView(context: Context) : FrameLayout(context) {

    enum class Action(val buttonId: Int) { PLAY(R.id.player_play), PAUSE(R.id.player_pause), SUBTITLES(R.id.player_subtitles) }

    data class State(val isLoading: Boolean = true, val availableActions: Set<Action> = emptySet())

    var state = State()
        private set

    init {
        inflate(context, R.layout.view_player, this)
        render()
    }

    val videoFrame: FrameLayout get() = findViewById(R.id.player_video_frame)!!

    fun setOnActionListener(listener: (Action) -> Unit) =
        Action.values().forEach { action -> findViewById<View>(action.buttonId)?.setOnClickListener { listener(action) } }

    /** Moves to the state that [reducer] makes of the current one. */
    fun update(reducer: (State) -> State) {
        state = reducer(state)
        render()
    }

    private fun render() {
        findViewById<View>(R.id.player_loading)?.isVisible = state.isLoading
        Action.values().forEach { findViewById<View>(it.buttonId)?.isVisible = it in state.availableActions }
    }
}
