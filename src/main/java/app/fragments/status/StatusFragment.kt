/*
 * Shows image statuses in a three-column grid and lets the user save or share them singly or as a
 * multi-selection. Loading is two-step: refreshList checks storage access and asks the host
 * activity to read storage, and the host pushes the result back through setStatuses, which keeps
 * only image files. Access comes from runtime media permissions below Android 11 and from a
 * persisted document-tree grant from Android 11 on. The fragment reports to the host through
 * MainActivityRefreshListener and is driven by it through a FragmentRefreshListener registered in
 * setupRecycler. onCreateView must set binding and appContext before setupRecycler runs, because
 * later steps dereference appContext with !!.
 */
package app.fragments.status

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import app.gallery.adapter.MediaAdapter
import app.gallery.payload.ChangePayload
import app.model.StatusItem
import app.status.StatusFolders
import app.status.StorageHelper
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import com.example.purestatusapp.wowStory.savestatus.activities.ViewpagerActivity
import com.example.purestatusapp.wowStory.savestatus.activities.WowStoryMainActivity
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import res.R
import res.StringRes
import ui.binding.ListScreenLayoutBinding
import java.io.File
import java.io.IOException

/**
 * Must be hosted by WowStoryMainActivity, which also implements MainActivityRefreshListener; the
 * casts in setupRecycler, onItemClick and refreshList throw otherwise.
 */
class StatusFragment  : Fragment(), MediaAdapter.ItemClickListener {

    private var binding: ListScreenLayoutBinding? = null
    private var appContext: Context? = null
    private var adapter: MediaAdapter? = null
    private var listener: MainActivityRefreshListener? = null
    /**
     * The same list instance is handed to MediaAdapter, so it is cleared and refilled in place and
     * followed by a notify call rather than replaced.
     */
    private val statuses = ArrayList<StatusItem>()
    private val selectedStatuses = ArrayList<StatusItem>()
    /**
     * Request code for the pager screen; onActivityResult matches it to refresh the downloads
     * count.
     */
    private val requestCode = 11




    private fun shareSelected() {

        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND_MULTIPLE
        sharingIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Sharing by " + resources.getString(StringRes.appName)
        )
        sharingIntent.type = "image/*"

        var light: File?=null
        var uri: Uri?=null
        val imageUris = ArrayList<Uri>()

        // Content URIs cannot go straight to FileProvider, so from Android 11 on each one is first
        // copied into the saved folder under its last %2F segment; for example "...%2FIMG-1.jpg"
        // becomes savedFolder + "IMG-1.jpg". An existing copy is reused rather than overwritten.
        for (imagePath in adapter!!.getSelectedPaths()) {
            if (imagePath.contains(StatusFolders.storageAuthority) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
            {
                val dest = "%2F".toRegex()
                val split: List<String> = imagePath.split(dest)
                val basePath =
                    StorageHelper.getSavedFolderPath(requireContext()) + split[split.size - 1]
                light = File(basePath)
                if (!light.exists()) {

                    val originalUri = Uri.parse(imagePath)

                    StorageHelper.copyFromUri(originalUri, light, requireContext())

                    StorageHelper.scanFile(requireActivity(), light)
                }
                // The authority must match the app's FileProvider declaration, and the file must
                // lie under one of its configured paths, or getUriForFile throws
                // IllegalArgumentException.
                uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", light)
                imageUris.add(uri)

            }
            else {

                // Plain file paths, and any path below Android 11, are wrapped as they are without
                // copying.
                light = File(imagePath)
                uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", light)
                imageUris.add(uri)
            }
        }
        sharingIntent.putParcelableArrayListExtra(
            Intent.EXTRA_STREAM,
            imageUris
        )

        startActivity(sharingIntent)
    }

    /**
     * Shows the grant-access footer, hides the loader and stops the swipe spinner when access is
     * missing; it leaves the views alone when access is present.
     */
    private fun updatePermissionView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!Utils.hasMediaPermissions(appContext!!, *Utils.getRequiredPermissions())) {
                binding?.footerState?.container?.visibility = View.VISIBLE
                binding?.emptyState?.loadingView?.visibility = View.GONE
                binding?.swipeRefresh?.isRefreshing = false
                return
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !StorageHelper.hasStatusFolderAccess(appContext!!)) {
            binding?.footerState?.container?.visibility = View.VISIBLE
            binding?.emptyState?.loadingView?.visibility = View.GONE
            binding?.swipeRefresh?.isRefreshing = false
        }
    }



    private fun saveAllSelected() {
        var saved = true
        // saveStatus is called before the && so that every selected path is still saved after an
        // earlier failure; one failure turns the toast into the error message.
        for (path in adapter!!.getSelectedPaths()) {
            saved = saveStatus(path) && saved
        }
        adapter?.clearSelection()
        // The selection was just cleared, so this reports the new count (normally zero) to the
        // host.
        onSelectionChanged(adapter?.getSelectedPaths()!!.size)
        Toast.makeText(
            appContext,
            resources.getString(if (saved) StringRes.saved_message else R.string.generic_error),
            Toast.LENGTH_SHORT
        ).show()
        listener?.updateDownloads()
    }

    private fun saveStatus(imagePath: String): Boolean {
        var split: List<String>
        // Content URIs keep their folders behind encoded %2F separators and file paths behind "/",
        // so the file name is the last piece either way; "/a/b/x.png" gives "x.png".
        split =
            if (imagePath.contains(StatusFolders.storageAuthority)) imagePath.split("%2F".toRegex()) else imagePath.split(
                "/".toRegex()
            )
        val basePath = StorageHelper.getSavedFolderPath(appContext!!) + split[split.size - 1]

        try {
            // The URI branch is taken only from Android 11 on; below that a content string falls
            // through to copyFile as if it were a path.
            if (imagePath.contains(StatusFolders.storageAuthority) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {

                val originalUri = Uri.parse(imagePath)
                val destination = File(basePath)

                StorageHelper.copyFromUri(originalUri, destination, appContext!!)
            }
            else
                    StorageHelper.copyFile(File(imagePath), File(basePath))
            // The scan runs only after a copy succeeds. An IOException skips it and reports the
            // save as failed.
            StorageHelper.scanFile(requireActivity() , File(basePath))
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }


    private fun setupClickListeners() {
        binding?.swipeRefresh?.setOnRefreshListener { onRefreshLayout() }
        binding?.headerText?.setOnClickListener { view: View? -> onOpenFolderClick() }
        binding?.footerState?.textView?.setOnClickListener { v: View? -> onGrantPermissionClick() }
    }


    private fun onRefreshLayout() {
        // A hidden loader means no first load is pending, so a swipe starts a reload; otherwise
        // the spinner is simply stopped and the pending load finishes on its own.
        if (binding?.emptyState?.loadingView?.visibility == View.GONE
        ) {
            refreshList(isRefresh = true, readFromStorage = true)
        } else binding?.swipeRefresh?.isRefreshing = false
    }

    private fun onOpenFolderClick() {
        StorageHelper.openFolder(appContext!!)
    }

    private fun onGrantPermissionClick() {
        val activity = activity as WowStoryMainActivity
        // The host's isResumeSecondTime flag is cleared before the system permission or picker
        // screen takes over.
        activity.isResumeSecondTime = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Request code 1234 is matched in onRequestPermissionsResult.
            requestPermissions(Utils.getRequiredPermissions(), 1234)
        } else requestStorageTreeAccess()
    }

    private fun setupRecycler() {

        // The permission footer is set up before the list is loaded, so a missing grant shows the
        // prompt right away.
        listener = activity as MainActivityRefreshListener
        updatePermissionView()

        // recyclerview setup
        adapter = MediaAdapter(appContext!!, statuses, false, this)
        val layoutManager = GridLayoutManager(appContext, 3)
        binding?.recyclerView?.layoutManager = layoutManager
        binding?.recyclerView?.adapter = adapter


        // Shows the loading state and asks the host for the statuses, which arrive through
        // setStatuses (refreshList drops a list that came before this view was made).
        refreshList(isRefresh = false, readFromStorage = true)


        val activity = getActivity() as WowStoryMainActivity

        activity.setImageFragmentRefreshListener(object : WowStoryMainActivity.FragmentRefreshListener {
            override fun saveSelected() {
                saveAllSelected()
            }

            override fun refreshItems() {
            }

            override fun hideSelection() {
                clearSelection()
            }

            override fun shareSelected() {
                this@StatusFragment.shareSelected()
            }
        })
    }


    @SuppressLint("WrongConstant")
    private fun requestStorageTreeAccess() {
        // The app-open flag is turned off before the system picker opens, so returning from it is
        // not handled as an ordinary app open.
        AppOpenManager.appOpenEnabled = false
        val sm =
            requireActivity().application.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        var initialUri: Uri?=null

        val intent: Intent

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = sm.primaryStorageVolume.createOpenDocumentTreeIntent()
            // The picker's own initial URI has "/root/" replaced with "/document/", and the volume
            // id is appended after an encoded colon to build the start location.
            val scheme =
                (intent.getParcelableExtra("android.provider.extra.INITIAL_URI") as Uri?).toString()
                    .replace("/root/", "/document/")
            intent.putExtra(
                "android.provider.extra.INITIAL_URI",
                Uri.parse("\$replace%3A\$B2")
            )


            initialUri =  Uri.parse(scheme + "%3A" + StorageHelper.getVolumeId(requireContext()))

            intent.putExtra("android.provider.extra.INITIAL_URI", initialUri)



        } else {

            intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)



            intent.putExtra(
                "android.provider.extra.INITIAL_URI",
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A\$B2")
            )
        }


        // The persistable flag is needed for onActivityResult to take a lasting grant on the
        // returned tree. Request code 555 routes the result there.
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        startActivityForResult(intent, 555)
    }


    fun clearSelection() {
        adapter?.clearSelection()
    }

    // Shows an interstitial, then opens the tapped status in ViewpagerActivity

    override fun onItemClick(position: Int, statusPath: String) {
        val activity = getActivity() as WowStoryMainActivity
        activity.showInterstitial(object: WowStoryMainActivity.OnAdActionListener {
            override fun onAdClosed() {
                // The current list is published through the shared StatusFolders.statusItems
                // before the pager starts, and the bundle carries only the position and the type
                // flags.
                StatusFolders.statusItems = getStatuses()
                val intent = Intent(this@StatusFragment.activity, ViewpagerActivity::class.java)
                val bundle = Bundle()

                bundle.putString(
                    getString(StringRes.key_status_type),
                    getSavedContext()?.resources?.getString(StringRes.media_type_image)
                )
                bundle.putBoolean(
                    getString(StringRes.key_from_saved),
                    false
                )

                bundle.putInt(
                    getString(StringRes.key_position),
                    position
                )
                intent.putExtras(bundle)
                startActivityForResult(intent, getRequestCode())
            }

            override fun onAdShown() {
            }
        })
    }

    // Reports the selected count to the host activity

    override fun onSelectionChanged(count: Int) {
        listener?.onRefresh(count)
    }

    /**
     * The save result is not checked; the item is rebound with ChangePayload so only its changed
     * part is redrawn.
     */
    override fun onSaveClick(statusPath: String, position: Int) {
        saveStatus(statusPath)
        adapter?.notifyItemChanged(position, ChangePayload)
        listener?.updateDownloads()
    }

    interface MainActivityRefreshListener {
        fun onRefresh(selectedCount: Int)
        fun updateDownloads()
        fun updateVideoFragment()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data and its URI are dereferenced with !!, so an OK picker result must carry a tree URI.
        if (resultCode == Activity.RESULT_OK && requestCode == getRequestCode()) listener?.updateDownloads() else if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            val treeUri = data!!.data
            // Taking a persistable grant keeps access to the tree across restarts; the URI string
            // is stored so that later access checks and reads can find it.
            requireActivity().contentResolver.takePersistableUriPermission(
                treeUri!!,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            AppPreferences.setWaUri(requireContext(), treeUri.toString())
            binding?.footerState?.container?.visibility = View.GONE
            refreshList(isRefresh = false, readFromStorage = true)
        }
    }

    fun getRequestCode(): Int {
        return requestCode
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates with the fragment's own layoutInflater and no parent; the inflater and
        // container arguments go unused.
        binding = ListScreenLayoutBinding.inflate(layoutInflater)
        appContext = requireContext()
        setupClickListeners()
        setupRecycler()
        return binding!!.root
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permissions are checked again rather than read from grantResults, so the list reloads
        // only when every required permission is held. The host is told to refresh its video
        // fragment too.
        if (requestCode == 1234 && Utils.hasMediaPermissions(
                requireContext(),
                *Utils.getRequiredPermissions()
            )
        ) {
            binding?.footerState?.container?.visibility = View.GONE
            refreshList(isRefresh = false, readFromStorage = true)
            listener?.updateVideoFragment()
        }
    }

    fun setStatuses(waList: ArrayList<StatusItem>) {
        statuses.clear()
        for (status in waList) {
            // A null name throws here. Matching is case-insensitive and keeps only .jpg, .jpeg,
            // .png and .gif, so "A.JPG" stays and "b.mp4" is dropped.
            val name = status.name!!
            if (name.endsWith(".jpg", ignoreCase = true)) statuses.add(status) else if (name.endsWith(
                    ".jpeg",
                    ignoreCase = true
                )
            ) statuses.add(status) else if (name.endsWith(".png", ignoreCase = true)) statuses.add(
                status
            ) else if (name.endsWith(".gif", ignoreCase = true)) statuses.add(status)
        }

        adapter?.notifyDataSetChanged()
        binding?.swipeRefresh?.isRefreshing = false
        binding?.emptyState?.loadingView?.visibility = View.GONE
        binding?.footerState?.container?.visibility = View.GONE
        // contentLayout is shown only when no image survived the filter.
        binding?.contentLayout?.visibility = if (statuses.isEmpty()
        ) View.VISIBLE else View.GONE
    }


    fun getStatuses(): ArrayList<StatusItem> {
        return statuses
    }

    fun refreshList(isRefresh: Boolean, readFromStorage: Boolean) {
        // Failures while refreshing are reported instead of crashing
        try {
            // Returns before touching views when called before onCreateView or after the fragment
            // is detached.
            if (appContext == null || !isAdded) return
            statuses.clear()
            adapter?.notifyDataSetChanged()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (!Utils.hasMediaPermissions(appContext!!, *Utils.getRequiredPermissions())) {
                    updatePermissionView()
                    return
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !StorageHelper.hasStatusFolderAccess(appContext!!)) {
                updatePermissionView()
                return
            }

            // A swipe refresh already shows its own spinner, so the loader is shown only for other
            // loads.
            if (!isRefresh) binding?.emptyState?.loadingView?.visibility = View.VISIBLE
            binding?.footerState?.container?.visibility = View.GONE
            binding?.contentLayout?.visibility = View.GONE
            if (readFromStorage) {
                // Reading storage is left to the host, whose result comes back through
                // setStatuses.
                val activity = getActivity() as WowStoryMainActivity
                activity.runCoroutine()
            }
        } catch (e: Exception) {
            Firebase.crashlytics.recordException(e)
        }
    }


    /**
     * Null until onCreateView sets it.
     */
    fun getSavedContext(): Context? {
        return appContext
    }
}
