package com.solrovex.dej_technology.detectorApp

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View

/**
 * The main activity
 * It contains a Fragment Pager so that multiple fragments can be displayed as tabs
 * Fragments should be used by slideable content
 */
class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"
    /**
     * Must equal the number of fragments added in setupViewPager. A larger value makes getItem
     * index past the end of the list.
     */
    private var NUM_ITEMS = 2
    private var REQUEST_PERMISSION_RECORD_AUDIO = 0
    private var finalResult: String = ""
    /**
     * ArrayList with all TabChangeCallback Interfaces
     */
    private val callBackList = ArrayList<TabChangeCallback>()

    /**
     * The started Fragment
     */
    var currentPage = 1
        /**
         * Can only be set inside this class, and this class never changes it from 1.
         */
        private set

    override fun onPause() {
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grantMicPermission()

        setContentView(R.layout.activity_main)


        // grantMicPermission has asked already unless a rationale is due, and one request runs at a time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_PERMISSION_RECORD_AUDIO)
        }

        initTabs()

    }

    /**
     * Method to add a EventListener Interface to this class
     *
     * @param tabChangeInterface
     */
    fun registerTabChangeInterface(tabChangeInterface: TabChangeCallback) {
        // Callbacks stay in the list for the activity's lifetime. They are called in registration
        // order on every page selection.
        callBackList.add(tabChangeInterface)
    }

    /**
     * Initializes the Toolbar and sets the adapter containing Tabs(Fragments)
     */
    private fun initTabs() {

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"))

        val mPager = findViewById(R.id.pager) as ViewPager
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {

                for (callBack in callBackList) {
                    callBack.pageChanged(position)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        val mPagerAdapter = setupViewPager(mPager)
        // With two pages, this keeps both fragments alive while the other tab is shown.
        mPager.offscreenPageLimit = 2

        val tabLayout = findViewById(R.id.tabs) as TabLayout
        tabLayout.setTabTextColors(Color.parseColor("#c9c7c7"), Color.parseColor("#ffffff"))
        // Tab titles come from getPageTitle, so every fragment needs a title added with it.
        tabLayout.setupWithViewPager(mPager)

        mPager.adapter = mPagerAdapter
    }

    /**
     * Inner class which controls the Fragments
     */
    inner class SlidePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        /**
         * Positions follow the order of the addFragment calls in setupViewPager.
         */
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        /**
         * Fragments and titles are appended together so the two lists share indexes.
         */
        internal fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getCount(): Int {
            return NUM_ITEMS
        }
    }

    /**
     * Creates a SlidePager Adapter which is responsible for the Fragments which should be shown
     *
     * @param viewPager
     * @return
     */
    private fun setupViewPager(viewPager: ViewPager): SlidePagerAdapter {

        // adapter
        val fragmentManager = this.supportFragmentManager
        val adapter = SlidePagerAdapter(fragmentManager)

        // This order sets the tab positions: Scanner is 0 and Mic Apps is 1.
        adapter.addFragment(UltrasonicActivityFragment(), "Scanner")
        adapter.addFragment(MicrophoneAccessListFragment(), "Mic Apps")
        // add different fragments

        viewPager.adapter = adapter

        return adapter
    }



    /**
     * The request code identifies this request when the permission result comes back.
     */
    private fun requestPermission(permission: String, permissionCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), permissionCode)
    }

    /**
     * When the system reports that a rationale should be shown, no request is made here. Only the
     * check in onCreate asks in that case.
     */
    private fun grantMicPermission(){
        // Differs from the request code 0 used in onCreate, so the results of the two requests can
        // be told apart.
        val MY_PERMISSIONS_RECORD_AUDIO = 101

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        MY_PERMISSIONS_RECORD_AUDIO)
            }
        }
    }

}
