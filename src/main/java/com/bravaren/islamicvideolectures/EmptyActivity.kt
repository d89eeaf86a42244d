/*
 * Shows a settings or about screen in one host activity, picking the fragment from the intent's
 * "type" extra on first creation only.
 */
package com.bravaren.islamicvideolectures

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bravaren.islamicvideolectures.fragments.AboutUs
import com.bravaren.islamicvideolectures.fragments.SettingsFragment

/**
 * Hosts one fragment chosen by the "type" extra: "settings" or "aboutus".
 */
class EmptyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty)
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState != null) return
        // Any other or missing type returns early and leaves the frame empty.
        val fragment = when (intent.getStringExtra("type")) {
            "settings" -> SettingsFragment()
            "aboutus" -> AboutUs()
            else -> return
        }
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, fragment).commit()
    }
}
