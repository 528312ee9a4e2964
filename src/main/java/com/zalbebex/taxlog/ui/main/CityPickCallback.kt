/*
 * A city-picker callback stores the chosen index as the fragment's city A or city B, depending on
 * isFirst, then refreshes the fragment.
 */
package com.zalbebex.taxlog.ui.main

/**
 * 城市选择回调：按 [isFirst] 记录到城市 A 或城市 B 的下标，然后刷新页面。
 */
internal class CityPickCallback(
    private val isFirst: Boolean,
    private val fragment: FixedBurdenFragment
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (isFirst) {
            fragment.cityAIndex = index
        } else {
            fragment.cityBIndex = index
        }
        fragment.refresh()
    }
}
