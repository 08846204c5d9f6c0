/*
 * Lists installed apps that request the microphone permission, with their grant state, in a
 * fragment of MainActivity. Creating the view starts a background task that scans the package
 * manager and sorts the matches by label. In onPostExecute the task hands them to
 * MicrophoneListViewAdapter and wires row taps to the system app-details screen. A tab callback
 * keeps currentPage up to date, and the task reads it to decide whether to show its progress
 * dialog. The task is kept in loadTask so onDestroyView can cancel it and close the dialog.
 */
package com.solrovex.dej_technology.detectorApp

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import java.util.Locale

class MicrophoneAccessListFragment : ListFragment() {

    private val TAG = "MicAccessListFragment"
    private lateinit var activity: MainActivity
    private var currentPage: Int = 0
    private var loadTask: MicrophoneAccessCheckAsyncTask? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity = getActivity() as MainActivity;

        // The callback only records the page index, which onPreExecute reads once, so a later page
        // change does not show or hide an already running dialog.
        activity.registerTabChangeInterface(object : TabChangeCallback {
            override fun pageChanged(newPage: Int) {
                currentPage = newPage
            }
        })
        Log.d(TAG, "Create view");
        return if (inflater == null) {
            super.onCreateView(inflater, container, savedInstanceState);
        } else {
            val view = inflater.inflate(R.layout.microphone_access_list_fragment, container, false);
            // A new task is made for each view creation, since an AsyncTask can run only once;
            // keeping it lets onDestroyView cancel it.
            loadTask = MicrophoneAccessCheckAsyncTask(activity, this)
            loadTask!!.execute();
            updateDisplayLanguage(view, Locale.getDefault().getDisplayLanguage())
            view
        }
    }

    override fun onDestroyView() {
        // The list and the dialog's window go with the view, so a load still running is dropped.
        loadTask?.cancel(false)
        loadTask?.pgDialog?.dismiss()
        super.onDestroyView()
    }

    /**
     * Inner so it can read currentPage and reach the fragment's listView and startActivity from
     * its main-thread callbacks.
     */
    inner class MicrophoneAccessCheckAsyncTask(private val activity: Activity, listFragment: MicrophoneAccessListFragment) : AsyncTask<Void, Void, List<MicrophoneListViewElement>>() {
        private val fragment : ListFragment
        val pgDialog : ProgressDialog

        init {
            this.fragment = listFragment;
            this.pgDialog = ProgressDialog(activity)
        }
        override fun onPreExecute() {
            pgDialog.setMessage("Loading apps...")
            // The dialog is shown only when the recorded page is 1; on any other page the load
            // runs without it.
            if (currentPage == 1) {
                pgDialog.show();
            }
        }

        /**
         * Only packages whose manifest requests RECORD_AUDIO are listed, and the grant check sets
         * the flag: an app that requests it but was denied appears with false, and one that never
         * requests it is skipped.
         */
        override fun doInBackground(vararg params: Void): List<MicrophoneListViewElement> {
            val pm  = activity.getPackageManager()
            val installedPackages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            var resultList = emptyList<MicrophoneListViewElement>();
            for (currPackageInfo in installedPackages) {
                val hasMicrophoneAccess =  pm.checkPermission(Manifest.permission.RECORD_AUDIO, currPackageInfo.packageName) == PackageManager.PERMISSION_GRANTED
                val currAppName = pm.getApplicationLabel(pm.getApplicationInfo(currPackageInfo.packageName, PackageManager.GET_META_DATA)).toString()
                val permissions = currPackageInfo.requestedPermissions
                if (permissions != null) {
                    for (permission in permissions) {
                        if (permission == Manifest.permission.RECORD_AUDIO) {
                            val listElem = MicrophoneListViewElement(currAppName, hasMicrophoneAccess, pm.getApplicationIcon(currPackageInfo.packageName), currPackageInfo.packageName)
                            resultList = resultList.plus(listElem)
                        }
                    }
                }
            }
            Log.d(TAG, "Length = ${resultList.size}");
            // Plain String order puts uppercase before lowercase, so "Notes" comes before "alarm".
            resultList = resultList.sortedBy{it.applicationName}
            return  resultList
        }

        /**
         * AsyncTask skips this after cancel(false), so a view that is already destroyed never gets
         * an adapter.
         */
        override fun onPostExecute(result: List<MicrophoneListViewElement>?) {
            if (pgDialog.isShowing)
                pgDialog.dismiss()

            if (result != null) {
                val adapter = MicrophoneListViewAdapter(this.fragment.context, R.layout.activity_main_list_view_element, result.toMutableList())
                listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val elementContainingPackageName = listView.getItemAtPosition(position) as MicrophoneListViewElement
                        // Builds "package:<name>", the data the app-details settings screen uses
                        // to pick the app.
                        val uri = Uri.fromParts("package", elementContainingPackageName.packageName, null)
                        intent.setData(uri)
                        startActivity(intent);
                    }
                })
                fragment.listAdapter = adapter
            }
        }
    }

    private fun updateDisplayLanguage(v: View?, displayLanguage: String?) {
        var txt = v!!.findViewById<TextView>(R.id.list_description);

        // Swaps in the German description when the display language equals either compared value;
        // otherwise the layout's own text stays.
        if (Locale.GERMAN.displayCountry.equals(displayLanguage) || displayLanguage.equals("Deutsch"))
            txt.text = resources.getString(R.string.app_list_description_de);
    }
}
