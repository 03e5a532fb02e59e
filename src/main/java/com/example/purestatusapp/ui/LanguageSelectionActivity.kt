/*
 * Lets the user choose the app language from a fixed list before onboarding. onCreate fills the
 * list and binds it to a LocaleAdapter. An item click only updates selectedLocaleModel. The Next
 * button applies that locale through updateLocale and logs the choice, then opens
 * OnBoardingActivity and finishes this screen.
 */
package com.example.purestatusapp.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import locale.AppLocales
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.model.LocaleModel
import ui.adapters.LocaleAdapter
import databinding.ActivityLanguageSelectionBinding
import com.example.purestatusapp.utility.Globals

class LanguageSelectionActivity : LocaleAwareCompatActivity(), LocaleAdapter.LocaleClickListener {

    private lateinit var binding: ActivityLanguageSelectionBinding
    /**
     * Filled once in onCreate, and each new activity instance starts with an empty list, so
     * entries are not duplicated.
     */
    val arrayListLang = ArrayList<LocaleModel>()
    /**
     * Defaults to English, the first entry, so Next works without any click. Each item click
     * replaces it.
     */
    var selectedLocaleModel: LocaleModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLanguageSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        populateLocaleList()
        setupClickListeners()

    }


    private fun populateLocaleList() {

        arrayListLang.add(LocaleModel(language = "English", locale = AppLocales.english))
        arrayListLang.add(LocaleModel(language = "Hindi (हिंदी)", locale =AppLocales.hindi))
        arrayListLang.add(LocaleModel(language = "Gujarati (ગુજરાતી)", locale = AppLocales.gujarati))
        arrayListLang.add(LocaleModel(language = "Afrikaans (Afrikaans)", locale = AppLocales.afrikaans))
        arrayListLang.add(LocaleModel(language = "Indonesian (bahasa Indonesia)", locale = AppLocales.indonesian))
        arrayListLang.add(LocaleModel(language = "Nyanja (Nyanja)", locale = AppLocales.nyanja))
        arrayListLang.add(LocaleModel(language = "Russian (Русский)", locale =AppLocales.russian))
        arrayListLang.add(LocaleModel(language = "Shona (Shona)", locale = AppLocales.shona))
        arrayListLang.add(LocaleModel(language = "Swahili (kiswahili)", locale = AppLocales.swahili))
        arrayListLang.add(LocaleModel(language = "Malay (Melayu)", locale =AppLocales.malay))

        selectedLocaleModel = arrayListLang[0]
        // The 0 is the same index as the default selection set just above.
        val adapter = LocaleAdapter(this, arrayListLang, 0, this)
        binding.rvLanguage.adapter = adapter
    }

    /**
     * Records the choice only; the locale is applied when Next is pressed.
     */
    override fun onItemClick(localeModel: LocaleModel) {
        this.selectedLocaleModel = localeModel
    }

    private fun setupClickListeners() {
        binding.btnNext.setOnClickListener { view ->
            handleContinue(this, view)
        }
    }

    companion object{
        private fun handleContinue(activity: LanguageSelectionActivity, view: View?) {
            val model = activity.selectedLocaleModel
            if (model != null) {
                // Any exception from changing the locale or logging is swallowed, so the user
                // still reaches onboarding.
                try {
                    activity.updateLocale(model.locale,false)
                    Globals.logEvent(activity, "LanguageSelected:"+ activity.selectedLocaleModel?.language)
                } catch (_: Exception) {

                }
            }
            val intent = Intent(activity, OnBoardingActivity::class.java)
            // CLEAR_TOP reuses an existing OnBoardingActivity in the task and removes the
            // activities above it, rather than stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            activity.startActivity(intent)
            // Finishing this screen means Back from onboarding does not return to language
            // selection.
            activity.finish()
        }
    }
}
