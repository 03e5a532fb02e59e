/*
 * Shows the files in the saved-status folder as a three-column grid and reloads them on several
 * triggers: a swipe, a later resume, a return from app settings, a RESULT_OK from the viewer, and
 * refresh requests from the host activity. loadSavedStatuses lists the folder and sorts it newest
 * first. It then refills the shared savedStatuses list in place, but only when the path order
 * changed, and switches the loading and empty views. The adapter and the viewer both read that
 * same list instance. The host activity is cast to WowStoryMainActivity and to
 * MainActivityRefreshListener, so it must be both.
 */
package app.fragments.status

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import app.gallery.adapter.MediaAdapter
import app.model.StatusItem
import app.status.StatusFolders
import app.status.StorageHelper
import com.example.purestatusapp.utility.Utils
import com.example.purestatusapp.wowStory.savestatus.activities.ViewpagerActivity
import com.example.purestatusapp.wowStory.savestatus.activities.WowStoryMainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import res.StringRes
import java.io.File
import java.util.Arrays
import ui.binding.ActionListLayoutBinding

class SavedFragment : Fragment(), MediaAdapter.ItemClickListener {

    /**
     * Registered in onCreate; its callback passes viewer results to onViewerResult.
     */
    lateinit var resultLauncher: ActivityResultLauncher<Intent>
    /**
     * Assigned in onCreateView before setupRecyclerView uses it to build the adapter; reading it
     * before onCreateView throws.
     */
    lateinit var mContent: Context
    /**
     * The adapter gets this exact instance and the viewer gets it through
     * StatusFolders.statusItems, so loads mutate it in place instead of replacing it.
     */
    val savedStatuses = ArrayList<StatusItem>()
    private lateinit var mBinding: ActionListLayoutBinding
    private var adapter: MediaAdapter? = null
    /**
     * Stays false until the first onResume, so the resume right after onCreateView's own load does
     * not load a second time.
     */
    private var resumed = false

    /**
     * onSelectionChanged casts the host activity to this interface, so the activity must implement
     * it.
     */
    interface MainActivityRefreshListener {
        fun onRefreshSaved(itemCount: Int)
    }

    // Comparator to sort files by the last modified date in descending order
    private object SavedFileComparator : Comparator<File> {
        override fun compare(file1: File, file2: File): Int {
            // The arguments are swapped to give descending order: compare(fileAt1000ms,
            // fileAt2000ms) returns 1, so the newer file sorts first.
            return file2.lastModified().compareTo(file1.lastModified())
        }
    }

    /**
     * When Utils reports media permissions the button is hidden; otherwise it is shown, and a tap
     * opens app settings, whose return is handled by onPermissionResult.
     */
    private fun setupListeners() {
        mBinding.swipeRefresh.setOnRefreshListener {
            onSwipeRefresh()
        }

        if (Utils.hasMediaPermissions(requireContext(), *Utils.getRequiredPermissions())) {
            mBinding.actionButton.visibility = View.GONE
        } else {
            // Detect Android 14, API 34
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    // Show UI for selected media access
                    mBinding.actionButton.visibility = View.VISIBLE
                } else {
                    // No media permission, show the button and open app settings on click
                    mBinding.actionButton.visibility = View.VISIBLE
                }
            } else {
                // Below Android 14 → show button, open app settings
                mBinding.actionButton.visibility = View.VISIBLE
            }
        }

        val goToSettingsRequest = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onPermissionResult(result)
        }
        mBinding.actionButton.setOnClickListener { view ->
            openAppSettings(goToSettingsRequest, view)
        }

    }

    /**
     * Passing true keeps the full-screen loading view hidden, since the swipe indicator already
     * shows progress.
     */
    private fun onSwipeRefresh() {
        loadSavedStatuses(true)
    }

    /**
     * The result code is not used; permissions are checked again instead. With full access it
     * hides the button, reloads and broadcasts BR_REFRESH locally so other receivers refresh. With
     * only Android 14 partial selected-media access the button stays and nothing reloads.
     * Otherwise it reloads so the empty state can show.
     */
    private fun onPermissionResult(result: ActivityResult) {
        if (Utils.hasMediaPermissions(requireContext(), *Utils.getRequiredPermissions())) {
            mBinding.actionButton.visibility = View.GONE
            loadSavedStatuses(false)
            val intent = Intent("com.example.purestatusapp.BR_REFRESH")
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                mBinding.actionButton.visibility = View.VISIBLE

            } else {
                loadSavedStatuses(false)
            }
        }
    }

    /**
     * Targets this app's details screen through a package URI and launches it through the given
     * launcher, so the return reaches onPermissionResult.
     */
    private fun openAppSettings(goToSettingsRequest: ActivityResultLauncher<Intent>, view: View) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", requireActivity().packageName, null)
        }
        goToSettingsRequest.launch(intent)
    }


    /**
     * Sends every selected path as one multi-item share. The adapter must exist, which
     * setupRecyclerView guarantees.
     */
    private fun shareStatuses() {
        val shareIntent = Intent(
            Intent.ACTION_SEND_MULTIPLE
        ).also {
            it.putExtra(
                Intent.EXTRA_SUBJECT, "Sharing by " + resources.getString(StringRes.appName)
            )
        }
        shareIntent.setType("image/*")
        val fileUris = ArrayList<Uri>()
        for (path in adapter?.getSelectedPaths()!!) {
            val file = File(path)
            // Turns each path into a content URI; the authority is the package name plus
            // ".provider" and must match a FileProvider declared in the manifest.
            val uri = FileProvider.getUriForFile(
                (mContent), mContent.getPackageName() + ".provider", file
            )
            fileUris.add(uri)
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
        startActivity(shareIntent)

    }

    /**
     * Builds the adapter over the shared list and loads once. It then registers callbacks on the
     * host activity so its toolbar actions reach this fragment.
     */
    private fun setupRecyclerView() {
        adapter = MediaAdapter(mContent, savedStatuses, true, this)
        val layoutManager: GridLayoutManager =
            GridLayoutManager(mContent, 3)
        mBinding.recyclerView.layoutManager = layoutManager
        mBinding.recyclerView.adapter = adapter
        loadSavedStatuses(false)
        (activity as WowStoryMainActivity?)!!.setSavedFragmentRefreshListener(object :
            WowStoryMainActivity.FragmentRefreshListener {

            override fun refreshItems() {
                loadSavedStatuses(false)
            }

            override fun shareSelected() {
                shareStatuses()
            }

            override fun saveSelected() {

            }

            // Clears the adapter's selection when the host hides selection mode.
            override fun hideSelection() {
                refreshAdapter()
            }
        })
    }

    /**
     * Only RESULT_OK reloads; a cancelled viewer leaves the list unchanged.
     */
    private fun onViewerResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            loadSavedStatuses(false)
        }
    }

    fun refreshAdapter() {
        if (adapter != null) adapter!!.clearSelection()
    }

    /**
     * The viewer opens only after the interstitial closes. The position indexes into
     * savedStatuses, which is handed over through StatusFolders.
     */
    override fun onItemClick(position: Int, statusPath: String) {
        (activity as WowStoryMainActivity?)!!.showInterstitial(object :
            WowStoryMainActivity.OnAdActionListener {
            override fun onAdShown() {

            }

            override fun onAdClosed() {
                // Assigns the reference itself, so later reloads here change what the viewer list
                // holds.
                StatusFolders.statusItems = savedStatuses
                val intent = Intent(activity, ViewpagerActivity::class.java)
                val bundle = Bundle()
                bundle.putString(getString(StringRes.key_status_type), resources.getString(StringRes.status_type_saved))
                bundle.putBoolean(getString(StringRes.key_from_saved), true)
                bundle.putInt(getString(StringRes.key_position), position)
                intent.putExtras(bundle)
                // The viewer's result comes back to onViewerResult, which reloads only on
                // RESULT_OK.
                resultLauncher.launch(intent)
            }
        })
    }

    /**
     * Forwards the adapter's selection count to the host activity.
     */
    override fun onSelectionChanged(itemCount: Int) {
        (activity as MainActivityRefreshListener).onRefreshSaved(itemCount)
    }

    override fun onSaveClick(statusPath: String, position: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onViewerResult(result) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Uses the fragment's own layoutInflater with no container, not the inflater argument.
        mBinding = ActionListLayoutBinding.inflate(layoutInflater)
        mContent = requireContext()
        setupListeners()
        setupRecyclerView()
        return mBinding.root
    }

    override fun onResume() {
        super.onResume()
        if (resumed) {
            loadSavedStatuses(false)
        }
        resumed = true
    }

    /**
     * With isSwipe false the loading view shows until the coroutine ends. The coroutine runs on
     * Dispatchers.Main, so listing files and updating views both happen on the UI thread.
     */
    fun loadSavedStatuses(isSwipe: Boolean) {
        if (!isSwipe)mBinding.emptyState.loadingView.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.Main).launch{
            val tempList = ArrayList<StatusItem>()
            val savedDir = File(StorageHelper.getSavedFolderPath(mContent))
            // listFiles returns null for a missing or unreadable folder. tempList then stays
            // empty, which clears any items already shown.
            if (savedDir.listFiles() != null) {
                val savedFiles: Array<File> = savedDir.listFiles()

                // Sort files by last modified date (newest first)
                Arrays.sort(savedFiles, SavedFileComparator)

                // Add sorted saved files to the status list
                for (file in savedFiles) {
                    Log.d("aaaaaFiles", "FilePath:" + file.path)
                    val statusItem = StatusItem().apply {
                        setPath(file.absolutePath)
                    }
                    tempList.add(statusItem)
                }
            }
            // Update the adapter if the saved files have changed
            if (savedStatuses.map { it.path } != tempList.map { it.path }) {
                savedStatuses.clear()
                savedStatuses.addAll(tempList)
                adapter?.notifyDataSetChanged()
            }

            // Stop refreshing and hide the loading view
            mBinding.swipeRefresh.isRefreshing = false
            mBinding.emptyState.loadingView.visibility = View.GONE

            // Update UI based on the status list state
            if (savedStatuses.isEmpty()) {
                mBinding.contentLayout.visibility = View.VISIBLE
            } else {
                mBinding.contentLayout.visibility = View.GONE
            }
        }
    }
}
