package nl.tornebex.healthsync

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The screen that the connection screens return to while the first setup runs (the initialization
 * preference is not yet 99). For now it shows the app's name, like MainActivity.
 */
class InitializationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appName = TextView(this)
        appName.text = getString(R.string.app_name)
        setContentView(appName)
    }
}
