/*
 * Robolectric tests cover three helpers. attachSpanSizeLookup installs a grid span lookup that
 * defers to a callback given the previous lookup. applyFullSpan widens only staggered-grid and
 * plain RecyclerView items. TextStyle sets a TextView's color from a color resource.
 */
package com.velnetro.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.text.TextStyle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WrapperUtilsTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Records whether onAttachedToRecyclerView ran, and offers three items with bare views.
     */
    private class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var attached = false
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) { attached = true }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun getItemCount() = 3
    }

    @Test
    fun gridSpanLookupDefersToCallbackWithTheOldLookup() {
        val grid = GridLayoutManager(context, 3)
        // The default lookup before wrapping; the callback must receive this exact object.
        val old = grid.spanSizeLookup
        val recycler = RecyclerView(context).apply { layoutManager = grid }
        val adapter = Adapter()
        WrapperUtils.attachSpanSizeLookup(adapter, recycler) { manager, oldLookup, position ->
            assertSame(old, oldLookup)
            // Position 0 takes all 3 spans; other positions defer to the old lookup, which gives
            // 1.
            if (position == 0) manager.spanCount else oldLookup.getSpanSize(position)
        }
        // The adapter must have seen onAttachedToRecyclerView.
        assertTrue(adapter.attached)
        assertEquals(3, grid.spanSizeLookup.getSpanSize(0))
        assertEquals(1, grid.spanSizeLookup.getSpanSize(1))
    }

    @Test
    fun fullSpanForStaggeredAndPlainItemsOnly() {
        val staggered = object : RecyclerView.ViewHolder(View(context)) {}
        staggered.itemView.layoutParams = StaggeredGridLayoutManager.LayoutParams(10, 10)
        WrapperUtils.applyFullSpan(staggered)
        // Staggered params are kept and marked full span.
        assertTrue((staggered.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan)

        val plain = object : RecyclerView.ViewHolder(View(context)) {}
        plain.itemView.layoutParams = RecyclerView.LayoutParams(10, 10)
        WrapperUtils.applyFullSpan(plain)
        // Plain params are replaced with MATCH_PARENT width and WRAP_CONTENT height, dropping the
        // 10x10.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, plain.itemView.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, plain.itemView.layoutParams.height)

        val grid = object : RecyclerView.ViewHolder(View(context)) {}
        grid.itemView.layoutParams = GridLayoutManager.LayoutParams(10, 10)
        WrapperUtils.applyFullSpan(grid)
        // Grid params are left alone, so the width stays 10.
        assertEquals(10, grid.itemView.layoutParams.width)
    }

    @Test
    fun textStyleResolvesItsColorResource() {
        val view = TextView(context)
        // colorRes white must resolve to Color.WHITE on the view.
        TextStyle("a", colorRes = android.R.color.white).apply(view)
        assertEquals(Color.WHITE, view.currentTextColor)
    }
}
