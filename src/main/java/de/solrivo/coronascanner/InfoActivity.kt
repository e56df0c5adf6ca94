/*
 * Shows an info page with the device's Bluetooth name, its ANDROID_ID and the app's version name,
 * each filled into a string resource format; the back button closes the page.
 */
package de.solrivo.coronascanner

import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {

    private lateinit var androidId : String
    private lateinit var btName : String
    private lateinit var version: String
    private lateinit var dNameView : TextView
    private lateinit var dIdView: TextView
    private lateinit var versionView : TextView
    private lateinit var backBtn : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        backBtn = findViewById(R.id.info_backBtn)

        // Either value may be null on some devices; it is then shown empty.
        btName = Settings.Secure.getString(contentResolver, "bluetooth_name") ?: ""
        androidId  = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        version = BuildConfig.VERSION_NAME

        dNameView = findViewById(R.id.info_dName)
        dIdView = findViewById(R.id.info_dId)
        versionView = findViewById(R.id.info_version)

        // getString with an argument inserts the value into the resource's format, so an empty
        // value still shows the rest of the format text.
        dNameView.text = getString(R.string.info_dName, btName)
        dIdView.text = getString(R.string.info_dId, androidId)
        versionView.text = getString(R.string.info_version, version)

        // finish returns to whichever screen started this one.
        backBtn.setOnClickListener {
            finish()
        }


    }

    companion object{
        private const val TAG = "InfoActivity"
    }
}
