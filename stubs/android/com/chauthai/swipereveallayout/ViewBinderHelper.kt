// Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which is not served
// here. Keeps each SwipeRevealLayout's open state under an id of the caller's choosing, so the
// state follows the item rather than the recycled row, and can keep at most one row open.
package com.chauthai.swipereveallayout

class ViewBinderHelper {

    private val layouts = HashMap<String?, SwipeRevealLayout>()
    private val openIds = HashSet<String?>()
    private var openOnlyOne = false

    /**
     * When true, opening one bound layout closes every other one.
     */
    fun setOpenOnlyOne(openOnlyOne: Boolean) {
        this.openOnlyOne = openOnlyOne
    }

    /**
     * Ties the layout to id, dropping any id it was tied to before, and shows the state stored
     * for id without animation.
     */
    fun bind(swipeLayout: SwipeRevealLayout, id: String?) {
        layouts.entries.removeAll { it.value === swipeLayout }
        layouts[id] = swipeLayout
        swipeLayout.onOpenChanged = null
        if (openIds.contains(id)) swipeLayout.open(false) else swipeLayout.close(false)
        swipeLayout.onOpenChanged = { opened -> onOpenChanged(id, opened) }
    }

    /**
     * Closes the layout bound to id, animated, and stores id as closed even when no layout is
     * bound to it.
     */
    fun closeLayout(id: String?) {
        openIds.remove(id)
        layouts[id]?.close(true)
    }

    private fun onOpenChanged(id: String?, opened: Boolean) {
        if (!opened) {
            openIds.remove(id)
            return
        }
        if (openOnlyOne) {
            openIds.clear()
            layouts.filterKeys { it != id }.values.forEach { it.close(true) }
        }
        openIds.add(id)
    }
}
