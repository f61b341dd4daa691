/*
 * Shows the Discover tab, setting its inline toolbar title and subtitle and wiring two rows to
 * open the moments and QR-scan screens. The binding is held only between onCreateView and
 * onDestroyView.
 */
package com.jalredex.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.jalredex.app.databinding.FragmentDiscoverBinding

class DiscoverFragment : Fragment() {

    private var _binding: FragmentDiscoverBinding? = null
    /**
     * The non-null getter throws if it is used while no view exists, so only use it between
     * onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDiscoverBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StarRoadUi.bindToolbarTitleInline(binding.toolbar, R.string.discover_title, R.string.page_subtitle_discover)
        val ctx = requireContext()
        binding.rowMoments.setOnClickListener {
            startActivity(Intent(ctx, MomentsActivity::class.java))
        }
        binding.rowScan.setOnClickListener {
            startActivity(Intent(ctx, ScanQrActivity::class.java))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the destroyed views while the fragment instance itself may
        // live on, for example on the back stack.
        _binding = null
    }
}
