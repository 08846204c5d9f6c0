/*
 * Shows a rotating wheel gauge and coloured messages for the ultrasonic activity level that a
 * background receiver thread keeps reporting. The thread loops until the fragment is destroyed.
 * While scannerVisible is set, it starts the microphone, calls receive on the receiver and hands
 * the result string through ReceiverCallback, which posts updateReceiverResultUI to the UI thread.
 * Results "0", "1" or anything else swing the wheel to 270°, 360° or 450° and set matching texts.
 * scannerVisible is set on resume or on returning to page 0, and cleared by a five-second delayed
 * check after pause or leaving the page; once it is cleared, the thread stops the recorder.
 */
package com.solrovex.dej_technology.detectorApp

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.media.AudioRecord
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.solrovex.dej_technology.detectorApp.AudioAccess.MicrophoneAccess
import com.solrovex.dej_technology.detectorApp.AudioAccess.MicrophoneAccessFactory

import java.util.Locale

class UltrasonicActivityFragment : Fragment() {

    /**
     * Cleared on the receiver thread before each result is posted and set again on the UI thread
     * once that result has been drawn.
     */
    internal var isDetectorUpdated: Boolean = false
    private var recorder : AudioRecorder? = null

    /**
     * Compared with the default locale's display language in initLanguagePreferences, next to the
     * literal "Deutsch".
     */
    private val german: String = Locale.GERMAN.displayCountry

    private var finalResult = ""

    private var isAppVisible : Boolean = false

    private var micBusy = false

    private var overLayedLayer: RelativeLayout? = null

    private var wheel: ImageView? = null
    private var wheelSet : ObjectAnimator? = null
    private var btScan : Button? = null
    private var infoText : TextView? = null
    /**
     * Volatile because the main thread writes it and the receiver thread reads it on every pass.
     */
    @Volatile private var scannerVisible : Boolean = false
    private var startingPoint : Float = 0.0f
    private val TAG = "UltrasonicActivity"

    private var isRecorderRunning = false
    private var currentPage = 0
    /**
     * Ends the receiver loop and turns any pending delayed hide into a no-op.
     */
    @Volatile private var isDestroyed = false
    private var receiverThread: Thread? = null
    private var titleText: TextView? = null
    /**
     * Time of the last change to the detecting animation text, used to limit changes to one per
     * 100 ms.
     */
    private var detUpdateTime = System.currentTimeMillis()

    private var detectingAnimation: TextView? = null
    private var detectingText: TextView? = null
    private var activity: MainActivity? = null
    private var noActivity: String? = null
    private var mediumActivity: String? = null
    private var highActivity: String? = null

    override fun onResume() {
        super.onResume()
        scanClickListener()
        isAppVisible = true
    }
    override fun onPause() {
        super.onPause()
        // isAppVisible is cleared right after scheduling, so when the timer fires five seconds
        // later it hides the scanner unless the fragment has been resumed on page 0 by then.
        startVisibilityTimer()
        isAppVisible = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userVisibleHint = false

    }
    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        initLanguagePreferences(Locale.getDefault().displayLanguage)
        activity = getActivity() as MainActivity
        // Leaving page 0 while the scanner shows schedules a hide; returning to page 0 while it is
        // hidden shows it at once.
        activity!!.registerTabChangeInterface(object : TabChangeCallback {
            override fun pageChanged(newPage: Int) {
                currentPage = newPage
                if (newPage != 0 &&  scannerVisible) {
                    startVisibilityTimer()
                } else if(newPage == 0 && !scannerVisible){
                    scanClickListener()
                }
            }
        })
        // With no inflater there is no layout, so the UI fields stay null and no receiver thread
        // is started.
        return if (inflater == null) {
            super.onCreateView(inflater, container, savedInstanceState)
        } else {
            val view =
                inflater.inflate(R.layout.ultrasonic_activity_fragment, container, false)
            initUIElements(view)
            val receiverBackGround = ReceiverBackgroundThread(object :
                ReceiverCallback {
                // Runs on the receiver thread, so all view work is posted to the UI thread.
                override fun receivedResult(result: String) {
                    isDetectorUpdated = false
                    getActivity()!!.runOnUiThread {
                        updateReceiverResultUI(result)
                        isDetectorUpdated = true
                    }
                }
            })
            // One receiver thread serves the fragment until it is destroyed; a new view keeps it.
            if (receiverThread?.isAlive != true) {
                receiverThread = Thread(receiverBackGround, "receiverBackGround")
                receiverThread!!.start()
            }
            scanClickListener()
            view
        }
    }
    private fun initUIElements(view: View) {
        wheel = view.findViewById<ImageView>(R.id.wheel)
        // Built on the resource id and then retargeted to the wheel before it starts.
        wheelSet = ObjectAnimator.ofFloat(R.animator.wheel_spin, "rotation",2.0f,20.0f)
        infoText = view.findViewById<TextView>(R.id.scan_info)
        titleText = view.findViewById<TextView>(R.id.result_title)
        detectingAnimation = view.findViewById<TextView>(R.id.detecting_animation)
        detectingText = view.findViewById<TextView>(R.id.detecting)
        wheelSet!!.target = wheel
        wheelSet!!.start()
        // The wheel swings between 270° and 450° every 2 s until replaced.
        doObjectAnimator(wheel!!, 270f, 450f, ValueAnimator.INFINITE, ValueAnimator.REVERSE)
        // Assigned here but not read anywhere in this class.
        startingPoint = 360.0f
    }
    /**
     * Cycles A→B→C→A, and any other text resets to A. Example: with calls at 0, 50 and 150 ms
     * after the last change, the 0 ms call does nothing, the 50 ms call does nothing, and only the
     * 150 ms call advances the text.
     */
    private fun updateDetectingText() {
        if ((System.currentTimeMillis() - detUpdateTime) > 100) {
            detUpdateTime = System.currentTimeMillis()
            if (detectingAnimation!!.text.toString() == resources.getString(R.string.detecting_A)) {
                detectingAnimation!!.text = resources.getString(R.string.detecting_B)
            } else if (detectingAnimation!!.text.toString() == resources.getString(R.string.detecting_B)) {
                detectingAnimation!!.text = resources.getString(R.string.detecting_C)
            } else {
                detectingAnimation!!.text = resources.getString(R.string.detecting_A)
            }
        }
    }

    /**
     * Uses the German strings when the display language equals the german field or is "Deutsch" in
     * any case; otherwise it uses the default strings.
     */
    private fun initLanguagePreferences(displayLanguage: String) {
        if ((german == displayLanguage) || (displayLanguage.equals("Deutsch",false))) {
            noActivity = resources.getString(R.string.no_activity_de)
            mediumActivity = resources.getString(R.string.medium_activity_de)
            highActivity = resources.getString(R.string.high_activity_de)
        } else {
            noActivity = resources.getString(R.string.no_activity)
            mediumActivity = resources.getString(R.string.medium_activity)
            highActivity = resources.getString(R.string.high_activity)
        }
    }

    /*Makes the scanner visible again if it was hidden*/
    private fun scanClickListener() {
        // Acts only on a hidden scanner, so a repeated resume or page change does not restart the
        // wheel.
        if (!scannerVisible) {
            scannerVisible = true
            cancelAnimation()
        }
    }

    /*Rotate wheel back to starting position*/
    private fun cancelAnimation() {
        // end() jumps the running swing to its final value before the one-shot 450°→270° return
        // starts.
        wheelSet!!.end()
        doObjectAnimator(wheel!!,450f,270f,null,null)
    }

    /*ObjectAnimator to create the rotating animations*/
    fun doObjectAnimator(
        wheel: ImageView,
        start: Float,
        end: Float,
        repeatCount: Int?,
        repeatMode: Int?
    ) {
        // Each call replaces wheelSet without ending the previous animator, so only
        // cancelAnimation ends one first.
        wheelSet = ObjectAnimator.ofFloat(R.animator.wheel_spin, "rotation", start, end)
        wheelSet!!.interpolator = LinearInterpolator()
        wheelSet!!.duration = 2000
        // A null count or mode leaves the animator's default of a single run.
        if(repeatCount != null)
            wheelSet!!.repeatCount = repeatCount
        if(repeatMode != null)
            wheelSet!!.repeatMode = repeatMode
        wheelSet!!.target = wheel
        wheelSet!!.start()
    }

    /*After 5 seconds, hides the scanner unless this page is shown and the app is visible*/
    private fun startVisibilityTimer() {
        // Posting to the main looper lets the delayed block touch views on the UI thread. Each
        // call queues its own block, and none is removed.
        val scannerHandler = Handler(Looper.getMainLooper())
        scannerHandler.postDelayed({
            if (!isDestroyed) {
                // The check uses currentPage and isAppVisible when the block fires, not when it
                // was scheduled.
                if (!(currentPage == 0 && isAppVisible)) {
                    infoText!!.text = ""
                    titleText!!.text = ""
                    scannerVisible = false
                }
            }
        }, 5000)
    }
    override fun onDestroy() {
        isDestroyed = true
        super.onDestroy()
    }

    /**
     * Inner, so it reads and writes the fragment's flags directly.
     */
    inner class ReceiverBackgroundThread(var resultCallBack: ReceiverCallback) : Runnable {
        override fun run() {

            try {
                val recorder = MicrophoneAccessFactory.getMicAccess(context)
                val receiver = Receiver.getReceiver(getActivity())
                // One pass at a time uses the shared microphone access, so the thread of a recreated
                // Scanner waits for the last pass of the thread it replaces.
                while (!isDestroyed) synchronized(receiver) {
                    Log.d(TAG, "Listening "+scannerVisible.toString())
                    if(scannerVisible) {
                        // When the mic is busy, the busy text is reported and the loop retries
                        // after the random backoff.
                        if(ifNotAvailableWaitForMic(recorder)){
                            val busyString = resources.getString(R.string.mic_busy)
                            resultCallBack.receivedResult(busyString)
                            micBusy = true
                        } else {
                            // The result is turned into a string, which updateReceiverResultUI
                            // matches against "0" and "1".
                            resultCallBack.receivedResult(receiver.receive(recorder).toString())
                        }
                    } else if(isRecorderRunning){
                        recorder.stopRecorder()
                        isRecorderRunning = false
                        if(isAppVisible) {

                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun ifNotAvailableWaitForMic(recorder: MicrophoneAccess?): Boolean {
            // A recorder left stopped by startRecording() counts as the microphone being busy. The
            // thread then backs off before the loop tries again, and the caller reports the
            // mic_busy text.
            if (recorder!!.startRecording() == AudioRecord.RECORDSTATE_STOPPED){
                try {
                    // pick a random backoff timer and sleep for that amount
                    Thread.sleep((Math.random() * 2 * 1000).toLong())
                    return true
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            // Also reached when the backoff sleep is interrupted, so that case counts as the mic
            // being available.
            isRecorderRunning = true
            return false
        }


    }

    /**
     * Implemented in onCreateView, where each result is forwarded to the UI thread.
     */
    interface ReceiverCallback {
        // Method to pass back to the parent fragment.
        fun receivedResult(result:String)
    }

    /**
     * Only the first argument is used, and a call with no arguments throws.
     */
    fun updateReceiverResultUI(vararg text: String) {
        updateDetectingText()
        finalResult = text[0]
        // A busy result changes only the status line and leaves the wheel and messages as they
        // were.
        if(finalResult == resources.getString(R.string.mic_busy)) {
            detectingText!!.text = resources.getString(R.string.mic_busy)
        } else {
            detectingText!!.text = resources.getString(R.string.detecting)
            // While the scanner is hidden, the status line still updates, but the wheel and
            // messages do not.
            if (scannerVisible) {
                if (finalResult == "0") {
                    Log.d(TAG, "Nothing ")
                    // Each swing starts from the wheel's current angle. Example: a wheel at 300°
                    // given "0" turns 300°→270° over 2 s.
                    doObjectAnimator(wheel!!, wheel!!.rotation, 270f, null, null)
                    updateMessage(noActivity, resources.getString(R.string.low_level),Color.parseColor("#058e33"))
                } else if (finalResult == "1") {
                    Log.d(TAG, "Medium")
                    doObjectAnimator(wheel!!, wheel!!.rotation, 360f, null, null)
                    updateMessage(mediumActivity, resources.getString(R.string.medium_level),Color.parseColor("#12909b"))
                } else {
                    Log.d(TAG, "High")
                    doObjectAnimator(wheel!!, wheel!!.rotation, 450f, null, null)
                    updateMessage(highActivity, resources.getString(R.string.high_level),Color.parseColor("#2638d6"))
                }
            }
        }
    }

    /**
     * messageText is nullable because the language strings stay null until onCreateView runs
     * initLanguagePreferences.
     */
    private fun updateMessage(messageText: String?, title: String, textColor: Int) {
        infoText!!.text = messageText
        infoText!!.setTextColor(textColor)
        titleText!!.text = title
        titleText!!.setTextColor(textColor)
    }
}
