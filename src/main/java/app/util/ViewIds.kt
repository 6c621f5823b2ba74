package app.util

import com.gallavo.android.faltu_music.amadeus_mozart.R

/** The views that the splash, the main screen and About look up. */
object ViewIds {
    // activity_start
    val continueButton = R.id.continueButton
    val loadingAnimation = R.id.loadingAnimation
    val progressBar = R.id.progressBar

    // about_app
    val aboutAppName = R.id.aboutAppName
    val aboutAppVersion = R.id.aboutAppVersion
    val aboutList = R.id.aboutList

    // activity_main
    val seekBar = R.id.songProgress
    val repeatCheckBox = R.id.btnRepeat
    val shuffleCheckBox = R.id.btnShuffle
    val playPauseButton = R.id.btnPlay
    val songTitleText = R.id.songTitle
    val currentTimeText = R.id.currentDuration
    val totalDurationText = R.id.totalDuration
    val listTitleText = R.id.listHeader
    val songListView = R.id.mainList
    val emptyListText = R.id.emptyView
    val nextButton = R.id.btnNext
    val previousButton = R.id.btnPrevious
    val adContainer = R.id.adViewContainer
    val volumeToggle = R.id.btnVolume
    val bottomNavigation = R.id.navigationBar
    val loadingOverlay = R.id.progressLayout
    val aboutButton = R.id.btnAbout
}
