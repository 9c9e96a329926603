package tv.vhx

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The phone and tablet start. */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
    }
}
