/*
 * Two-step onboarding screen built over a Lottie animation whose text layers are swapped for
 * localized strings. The first step's next button reveals the second step's controls and plays the
 * animation; back restores the first step and pauses it. Start finishes when the screen was opened
 * from the drawer; otherwise it requests media permissions or goes straight to MainActivity. Any
 * result of that permission request also leads to MainActivity.
 */
package com.example.purestatusapp.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.TextDelegate
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import databinding.ActivityOnBoardingBinding
import res.FontRes
import res.StringRes

class OnBoardingActivity : LocaleAwareCompatActivity() {

    private lateinit var binding: ActivityOnBoardingBinding

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        binding = ActivityOnBoardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Separates a revisit from the drawer, which only closes this screen, from first-run
        // onboarding.
        val isFromDrawer = intent.getBooleanExtra("isFromDrawer", false)

        // Mark that user has seen onboarding
        AppPreferences.setFirstTimeUser(this, false)

        binding.firstStep.nextButton.setOnClickListener {
            binding.firstStep.controls.visibility = View.GONE
            binding.secondStep.controls.visibility = View.VISIBLE
            binding.firstStep.animationView.playAnimation()
        }

        // Any exception while setting texts or fonts is caught and ignored, so the animation then
        // keeps its built-in text.
        try {
            with(TextDelegate(binding.firstStep.animationView)) {

                // Replace text layers
                setText("Step 1", resources.getString(StringRes.stepOne))
                setText("Step 2",  resources.getString(StringRes.stepTwo))
                setText("Step 3", resources.getString(StringRes.stepThree))
                 // Each key must match the layer's text exactly, including the carriage return, or
                 // that layer is not replaced.
                 setText("Select Video\rOr Photos", resources.getString(StringRes.selectVideos))
                setText("Optimize with\rSingle Click",  resources.getString(StringRes.optimizeSingleClick))
                setText("Share your\rHD Status.",  resources.getString(StringRes.shareHdStatus))

                binding.firstStep.animationView.setTextDelegate(this)

                // Keys are the font family names used in the animation, mapped to the app's
                // bundled fonts.
                val fonts = mapOf(
                    "Montserrat-Bold" to ResourcesCompat.getFont(this@OnBoardingActivity, FontRes.montserratBold),
                    "Montserrat-SemiBold" to ResourcesCompat.getFont(this@OnBoardingActivity, FontRes.montserratSemiBold)
                )

                binding.firstStep.animationView.setFontMap(fonts)
                binding.firstStep.animationView.invalidate()
            }
        } catch (e: Exception) {
        }

        binding.secondStep.backButton.setOnClickListener {
            binding.firstStep.controls.visibility = View.VISIBLE
            binding.secondStep.controls.visibility = View.GONE
            // Pausing keeps the playback position, so next resumes from there rather than
            // restarting.
            binding.firstStep.animationView.pauseAnimation()

        }

        binding.secondStep.startButton.setOnClickListener {
            if (!isFromDrawer) {
                if (!Utils.hasMediaPermissions(this, *Utils.getRequiredPermissions())) {
                    ActivityCompat.requestPermissions(
                        this,
                        Utils.getRequiredPermissions(),
                        1234
                    )
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            } else {
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant results are not checked, so a denied permission still opens MainActivity.
        if (requestCode == 1234) {
            startActivity(
                Intent(this, MainActivity::class.java)
            )
            finish()
        }
    }
}
