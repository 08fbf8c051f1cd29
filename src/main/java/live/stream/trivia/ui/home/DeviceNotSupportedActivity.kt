/*
 * Shows a static screen telling the user that the device is not supported, with no other logic.
 */
package live.stream.trivia.ui.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import live.stream.thequk.R

class DeviceNotSupportedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_not_supported)
    }
}
