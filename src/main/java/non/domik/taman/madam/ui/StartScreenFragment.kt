/*
 * Shows a start screen whose progress bar fills from 1 to 100 and then asks the hosting activity
 * to close it through FragmentNavigationListener. The binding is created in onCreateView before
 * onViewCreated starts the loading coroutine that writes to it.
 */
package non.domik.taman.madam.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import non.domik.taman.madam.R
import non.domik.taman.madam.databinding.FragmentStartScreenBinding
import non.domik.taman.madam.utils.FragmentNavigationListener

class StartScreenFragment : Fragment() {

    private lateinit var binding: FragmentStartScreenBinding

    private var fragmentNavigationListener: FragmentNavigationListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_start_screen, container, false)
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement
        // FragmentNavigationListener.
        fragmentNavigationListener = context as FragmentNavigationListener
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared here, so a loading loop that ends after detachment skips navigation through the
        // safe call.
        fragmentNavigationListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val window = requireActivity().window
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        loading()
    }

    private fun loading() {
        lifecycleScope.launch {
            // 100 steps of about 10 ms each fill the bar in roughly one second before the loading
            // screen is closed.
            for (i in 1..100) {
                binding.loadingBar.progress = i
                delay(10)
            }
            fragmentNavigationListener?.closeLoadingFragment()
        }
    }
}
