/*
 * Lists video statuses (.mp4 and .3gp) in a three-column grid and lets the user open, save or
 * share them. The host activity must be both a WowStoryMainActivity and a RefreshListener, since
 * the fragment casts to each. refreshList clears the list, checks media permission below Android
 * 11 or status-folder access from Android 11, and then asks the activity to run its coroutine.
 * filterVideos takes a full status list from outside, keeps only the videos and updates the views.
 * Permission and folder-picker results come back through onRequestPermissionsResult and
 * onActivityResult, which hide the prompt and reload.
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
import androidx.core.net.toUri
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
import ui.binding.ListScreenLayoutBinding
import java.io.File
import java.io.IOException

class StatusVideoFragment : Fragment(), MediaAdapter.ItemClickListener {
    /**
     * Set in onCreateView before setupRecycler builds the adapter with it; refreshList checks
     * isInitialized because it can be called before the view exists.
     */
    private lateinit var context: Context
    private lateinit var binding: ListScreenLayoutBinding
    private var adapter: MediaAdapter? = null
    /**
     * The adapter holds this same list object, so filterVideos and refreshList change it in place
     * and then notify; assigning a new list here would leave the adapter showing the old one.
     */
    private var videos: ArrayList<StatusItem> = arrayListOf()

    /**
     * Request code for the viewer started in onItemClick; onActivityResult compares against it,
     * while the permission request (1234) and folder picker (555) use literal codes.
     */
    private val requestCode: Int = 12
    private var refreshListener: RefreshListener? = null

    /**
     * onRefresh receives the current selection count, updateDownloads follows saves and viewer
     * results, and updateHomeFragment follows a granted media permission.
     */
    interface RefreshListener {
        fun onRefresh(counts: Int)
        fun updateDownloads()
        fun updateHomeFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Both binding and context must be set here before setupListeners and setupRecycler run,
        // because both touch views and setupRecycler passes context to the adapter.
        binding = ListScreenLayoutBinding.inflate(layoutInflater)
        context = requireContext()
        setupListeners()
        setupRecycler()
        return binding.root
    }

    /**
     * Shows the permission prompt when media permission (below Android 11)
     * or folder access (Android 11 and above) is missing.
     */
    private fun showPermissionPrompt() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!Utils.hasMediaPermissions(context, *Utils.getRequiredPermissions())) {
                // The footer becomes the only visible state: the spinner is hidden and any swipe
                // indicator is stopped. When access is already present, nothing is changed.
                binding.footerState.container.visibility = View.VISIBLE
                binding.emptyState.loadingView.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
                return
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!StorageHelper.hasStatusFolderAccess(context)) {
                // No folder access granted yet: show the prompt
                binding.footerState.container.visibility = View.VISIBLE
                binding.emptyState.loadingView.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }


    /**
     * Copies every selected status into the save folder and clears the selection.
     * */
    private fun copySelectedStatuses() {
        // Assumes setupRecycler has already created the adapter; otherwise this throws.
        val paths = adapter!!.getSelectedPaths()
        var saved = true
        for (path in paths)
            // The copy is called before the && so every path is still attempted after a failure;
            // for example, with three paths where the second fails, all three copies run, saved
            // ends false and the error toast is shown.
            saved = copyStatusFile(path) && saved
        adapter?.clearSelection()
        // Read after clearing, so the count passed on reflects the emptied selection rather than
        // the number just saved.
        val counts = adapter!!.getSelectedPaths().size
        onSelectionChanged(counts)
        Toast.makeText(context, resources.getString(if (saved) R.string.saved_message else R.string.generic_error), Toast.LENGTH_SHORT).show()
        refreshListener?.updateDownloads()
    }


    private fun copyStatusFile(path: String): Boolean {
        // Tree content URIs carry the path percent-encoded, so the file name follows the last %2F;
        // plain paths split on "/", e.g. "/a/Statuses/clip.mp4" gives "clip.mp4".
        val nameParts = if (path.contains(StatusFolders.storageAuthority))
            path.split("%2F").toTypedArray()
        else
            path.split("/").toTypedArray()

        val fileName = nameParts[nameParts.size - 1]

        // The folder path is joined to the name directly, so it has to end with a separator.
        val savePath = StorageHelper.getSavedFolderPath(requireContext()) + fileName
        val source = File(path)
        val destination = File(savePath)
        try {
            // The content-URI copy runs only when the path has the storage authority and the API
            // is 30 or higher; in every other case the path is opened as a plain file.
            if (path.contains(StatusFolders.storageAuthority) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val uri = path.toUri()
                StorageHelper.copyFromUri(uri, destination,requireContext())
            } else {
                StorageHelper.copyFile(source,destination)
            }
            // Only IOException is turned into false; any other exception from copying or scanning
            // reaches the caller.
            StorageHelper.scanFile(requireActivity(),destination)
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }


    private fun setupListeners() {
        binding.titleText.text = resources.getString(R.string.list_header)
        binding.swipeRefresh.setOnRefreshListener {
            // A visible full-screen spinner means a load is already under way, so the swipe only
            // stops its own indicator instead of starting a second load.
            if (binding.emptyState.loadingView.visibility == View.GONE) refreshList(true, true)
            else binding.swipeRefresh.isRefreshing = false
        }

        binding.headerText.setOnClickListener {
            StorageHelper.openFolder(context)
        }

        binding.footerState.textView.setOnClickListener {
            (activity as WowStoryMainActivity).isResumeSecondTime = false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // 1234 is matched in onRequestPermissionsResult; from Android 11 the folder picker
                // is used instead of runtime permissions.
                requestPermissions(Utils.getRequiredPermissions(), 1234)
            } else {
                openDocumentTree()
            }
        }
    }

    private fun setupRecycler() {
        // Throws ClassCastException if the host activity does not implement RefreshListener.
        refreshListener = activity as RefreshListener
        showPermissionPrompt()
        adapter = MediaAdapter(context, videos, false, this)

        val numberOfColumns = 3
        val layoutManager = GridLayoutManager(context, numberOfColumns)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter

        // First load: isRefresh false shows the full spinner, and readFromStorage true starts the
        // activity's coroutine.
        refreshList(false, true)

        // Register listener from MainActivity to receive button actions
        (activity as WowStoryMainActivity).setVideoFragmentRefreshListener(object :
            WowStoryMainActivity.FragmentRefreshListener {
            override fun hideSelection() {
                clearSelection()
            }

            override fun saveSelected() {
                copySelectedStatuses()
            }

            // Left empty, so the activity's refresh action has no effect on this fragment.
            override fun refreshItems() {

            }
            override fun shareSelected() {
                this@StatusVideoFragment.shareSelected()
            }
        })
    }

    @SuppressLint("WrongConstant")
    private fun openDocumentTree() {
        // App-open handling is turned off before the app hands control to the system picker.
        AppOpenManager.appOpenEnabled = false
        val sm =
            requireActivity().application.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val intent: Intent =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                sm.primaryStorageVolume.createOpenDocumentTreeIntent()
            } else {
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            }
        var uri: Uri
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            var scheme = (intent.getParcelableExtra<Uri>("android.provider.extra.INITIAL_URI"))
                .toString()
            // The root URI becomes a document URI by swapping the /root/ segment; "%3A" (an
            // encoded colon) and the volume id are appended below to form the initial location.
            scheme = scheme.replace("/root/", "/document/")
            // Overwritten right below by the volume-specific initial URI
            uri = "\$replace%3A\$B2".toUri()
            intent.putExtra("android.provider.extra.INITIAL_URI", uri)

            uri = Uri.parse(scheme + "%3A" + StorageHelper.getVolumeId(requireContext()))
            intent.putExtra("android.provider.extra.INITIAL_URI", uri)
        } else {
            uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A\$B2")
            intent.putExtra("android.provider.extra.INITIAL_URI", uri)
        }
        // Read, write, persistable and prefix grants are asked for so that onActivityResult can
        // persist access to the whole chosen tree.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        // 555 is matched in onActivityResult, which stores the granted tree.
        startActivityForResult(intent, 555)
    }


    private fun shareSelected() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing by " + resources.getString(R.string.app_name))
        shareIntent.type = "video/*"

        val uriList = ArrayList<Uri>()
        val paths = adapter!!.getSelectedPaths()
        for (path in paths) {
            // FileProvider can only serve files, so on API 30+ a tree URI is first copied into the
            // saved folder; an existing copy there is reused without copying or scanning again.
            if (path.contains(StatusFolders.storageAuthority)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ) {
                val nameParts = path.split("%2F").toTypedArray()
                val fileName = nameParts[nameParts.size - 1]
                val savePath = StorageHelper.getSavedFolderPath(requireContext()) + fileName
                val destination = File(savePath)

                // Check if the file already exists
                if (!destination.exists()) {
                    // Only copy if not already saved
                    val uri = path.toUri()
                    StorageHelper.copyFromUri(uri, destination, requireContext())

                    // Scan only when newly copied
                    val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    scanIntent.data = Uri.fromFile(destination)
                    requireContext().sendBroadcast(scanIntent)
                }

                // The authority must match the FileProvider declared for the app, and
                // getUriForFile throws IllegalArgumentException for files outside its configured
                // paths.
                uriList.add(
                    FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.provider",
                        destination
                    )
                )
            } else {
                val file = File(path)
                uriList.add(
                    FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.provider",
                        file
                    )
                )
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
        startActivity(shareIntent)
    }

    fun clearSelection() {
        adapter?.clearSelection()
    }

    override fun onItemClick(position: Int, path: String) {
        (activity as WowStoryMainActivity).showInterstitial(object :
            WowStoryMainActivity.OnAdActionListener {
            override fun onAdShown() {
            }

            override fun onAdClosed() {
                // The viewer gets the list through the shared StatusFolders.statusItems rather
                // than the intent, and position indexes into it; nothing opens until the
                // interstitial closes.
                StatusFolders.statusItems = videos

                val intent = Intent(activity, ViewpagerActivity::class.java)
                val bundle = Bundle()
                bundle.putString(getString(R.string.key_status_type), getString(R.string.video_type))
                bundle.putBoolean(getString(R.string.key_from_saved), false)
                bundle.putInt(getString(R.string.key_position), position)
                intent.putExtras(bundle)
                startActivityForResult(intent, requestCode)
            }

        })
    }


    override fun onSelectionChanged(counts: Int) {
        refreshListener?.onRefresh(counts)
    }


    override fun onSaveClick(statusPath: String, position: Int) {
        // The copy's success is ignored; the item is redrawn with a partial ChangePayload update
        // instead of a full rebind.
        copyStatusFile(statusPath)
        adapter?.notifyItemChanged(position, ChangePayload)
        refreshListener?.updateDownloads()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // this.requestCode is the viewer's code (12); the unqualified parameter is the code that
        // came back.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            refreshListener?.updateDownloads()
        } else if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            // The persistable grant keeps access to the tree across restarts; the URI string is
            // then stored in preferences and the list reloads.
            val treeUri = data!!.data
            requireActivity().contentResolver.takePersistableUriPermission(
                treeUri!!,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )

            //Save uri and proceed
            AppPreferences.setWaUri(requireContext(), treeUri.toString())
            binding.footerState.container.visibility = View.GONE
            refreshList(false, true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1234) {
            // Permission is checked again rather than reading grantResults; if it was denied, the
            // footer prompt simply stays visible.
            if (Utils.hasMediaPermissions(requireContext(), *Utils.getRequiredPermissions())) {
                binding.footerState.container.visibility = View.GONE
                refreshList(false, true)
                refreshListener?.updateHomeFragment()
            }
        }
    }

    fun filterVideos(waList: ArrayList<StatusItem>) {
        // Extension checks ignore case, so "CLIP.MP4" is kept; a null path throws on the !!.
        videos.clear()
        for (statusItem in waList) {
            val path = statusItem.path!!
            if (path.endsWith(".mp4", true)) {
                videos.add(statusItem)
            }
            if (path.endsWith(".3gp", true)) {
                videos.add(statusItem)
            }
        }
        // Notifies before the binding check, so the adapter, once it exists, updates even when the
        // views are not ready yet.
        adapter?.notifyDataSetChanged()
        // The view may not be created yet
        if (!::binding.isInitialized) return
        binding.swipeRefresh.isRefreshing = false
        binding.emptyState.loadingView.visibility = View.GONE
        binding.footerState.container.visibility = View.GONE
        // contentLayout is visible only when no videos remain after filtering.
        if (videos.isEmpty()) binding.contentLayout.visibility = View.VISIBLE
        else binding.contentLayout.visibility = View.GONE
    }
    /**
     * Returns the live list, not a copy, so changes made by callers show up in the adapter.
     */
    fun getVideos(): ArrayList<StatusItem> {
        return videos
    }

    fun getRequestCode(): Int {
        return requestCode
    }


    fun refreshList(isRefresh: Boolean, readFromStorage: Boolean) {
        try {
            // Skips all work when the fragment has no context yet or is detached.
            if (::context.isInitialized && isAdded) {
                // Cleared before the access checks, so the grid goes blank even when the
                // permission prompt is shown instead.
                videos.clear()
                adapter?.notifyDataSetChanged()
                // Require Permission
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (!Utils.hasMediaPermissions(context, *Utils.getRequiredPermissions())) {
                        showPermissionPrompt()
                        return
                    }
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!StorageHelper.hasStatusFolderAccess(context)){
                        showPermissionPrompt()
                        return
                    }
                }

                // A swipe refresh relies on the swipe indicator instead of the full spinner.
                if (!isRefresh) binding.emptyState.loadingView.visibility = View.VISIBLE
                binding.footerState.container.visibility = View.GONE
                binding.contentLayout.visibility = View.GONE
                // Only calls with readFromStorage true ask the activity to run its coroutine.
                if (readFromStorage) {
                 (activity as WowStoryMainActivity).runCoroutine()
                }
            }
        } catch (e: Exception) {
            // Any exception is recorded to Crashlytics and swallowed, leaving the views as they
            // were at the failure point.
            Firebase.crashlytics.recordException(e)
        }
    }
}
