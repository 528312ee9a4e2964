/*
 * Each category carries the string resource shown as its group heading.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.R

/** 工具分组：收入来源页按此分组展示。 */
enum class ToolCategory(val titleRes: Int) {
    TAX(R.string.category_tax),
    FINANCE(R.string.category_finance),
    DAILY(R.string.category_daily),
}
