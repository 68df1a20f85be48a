/*
 * Full-screen splash that keeps the display awake and offers two buttons: one opens
 * MDIMainActivity with a fade, the other closes the app.
 */
package com.teldefen.fixle.ui

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.teldefen.fixle.databinding.ActivitySplashBinding

class MDISplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnInit.setOnClickListener {
            startActivity(Intent(this, MDIMainActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // Finishing removes the splash from the back stack, so Back from the main screen does
            // not return here.
            finish()
        }
        // finishAffinity finishes this activity and those below it in the task that share its
        // affinity.
        binding.btnQuit.setOnClickListener { finishAffinity() }
    }
}
