/*
 * Shows one mod taken from the fragment arguments and lets the user toggle its favorite flag,
 * download its file and then install it. onViewCreated reads the mod, and updateView binds it and
 * wires the buttons. The download button first asks for storage permission, then downloadMod
 * animates the button and fetches the file into modFile. After that, the downloaded flag turns the
 * same button into an install action, which hands the file to the game if it is installed or opens
 * its store page otherwise.
 */
package non.domik.taman.madam.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.single.BasePermissionListener

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import non.domik.taman.madam.R
import non.domik.taman.madam.controllers.ModsViewModel
import non.domik.taman.madam.databinding.FragmentModDetailBinding
import non.domik.taman.madam.gamedata.model.Mod
import non.domik.taman.madam.utils.ARG_KEY
import non.domik.taman.madam.utils.GAME_PACKAGE_NAME
import non.domik.taman.madam.utils.PLAY_STORE_APP_URI
import non.domik.taman.madam.utils.PLAY_STORE_WEB_URL
import non.domik.taman.madam.utils.downloadToFile
import non.domik.taman.madam.utils.exportMod
import non.domik.taman.madam.utils.loadImage
import non.domik.taman.madam.utils.updateFavoriteIcon

class ModDetailFragment : Fragment() {
    /**
     * Scoped to the activity, so it is the same instance ModListFragment uses.
     */
    internal val viewModel: ModsViewModel by activityViewModels()

    private lateinit var binding: FragmentModDetailBinding
    /**
     * Both this and downloaded are set only by downloadMod, and together they decide whether the
     * download button downloads or installs; a new fragment instance starts undownloaded.
     */
    private var modFile: File? = null
    private var downloaded: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
                inflater, R.layout.fragment_mod_detail, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires the Mod stored under ARG_KEY, as ModListFragment provides it; the cast throws
        // if the argument is absent or of another type.
        val mod = arguments?.get(ARG_KEY) as Mod
        updateView(mod)
    }

    private fun updateView(mod: Mod) = with(binding) {
        tvModTitle.text = mod.title
        tvModDetail.text = mod.description
        ivFavorite.updateFavoriteIcon(mod.favorite)
        ivDetailMod.loadImage(mod.pic)

        btnBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // favorite button
        btnFavorite.setOnClickListener {
            // The Mod object is changed in place, so the icon and the database update both see the
            // new value.
            mod.favorite = !mod.favorite
            ivFavorite.updateFavoriteIcon(mod.favorite)
            viewModel.updateModInDb(mod)
        }

        // download button
        btnDownload.setOnClickListener {
            // The first tap downloads and later taps install, because downloaded turns true only
            // after the file has been fetched.
            if (downloaded) {
                installMod()
            } else {
                checkPermission(mod)
            }
        }
    }

    fun checkPermission(mod: Mod) {
        // Only the granted callback is overridden, so a denied request leaves the screen
        // unchanged.
        Dexter.withContext(requireContext())
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(object : BasePermissionListener() {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        downloadMod(mod)
                    }
                }).check()
    }

    private fun downloadMod(mod: Mod) {
        // Both steps run in order in one coroutine tied to the fragment, so the file is requested
        // only after the two-second button animation, and downloaded stays false if the download
        // throws.
        lifecycleScope.launch {
            updateDownloadButton()
            modFile = requireContext().downloadToFile(mod.mod)
            downloaded = true
        }
    }

    /**
     * Exports the downloaded mod to the game,
     * or opens the store page if the game is not installed
     */
    private fun installMod() {
        // Does nothing while modFile is null.
        modFile?.let { file ->
            if (isGameInstalledOnDevice()) {
                exportMod(requireContext(), file)
            } else {
                openGoogleStore()
            }
        }
    }

    /**
     * To show a nice animation, we deactivate the Button
     * and change the text for a few seconds
     */
    internal suspend fun updateDownloadButton() = with(binding.btnDownload) {
        isEnabled = false
        setText(R.string.downloading)
        // Suspends rather than blocks, so the UI stays responsive for the 2000 ms.
        delay(2_000)
        setText(R.string.install)
        isEnabled = true
    }

    @Suppress("DEPRECATION")
    private fun isGameInstalledOnDevice(): Boolean =
            try {
                // A game that is installed but disabled counts as not installed, and a missing
                // package throws NameNotFoundException, which maps to false.
                requireContext().packageManager
                        .getApplicationInfo(GAME_PACKAGE_NAME, 0).enabled
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

    private fun openGoogleStore() {
        // Tries the store app URI first and falls back to the web URL when no activity can handle
        // it; the fallback call is not wrapped in a catch.
        try {
            requireContext().startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_APP_URI)))
        } catch (e: android.content.ActivityNotFoundException) {
            requireContext().startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(PLAY_STORE_WEB_URL)
                    )
            )
        }
    }
}
