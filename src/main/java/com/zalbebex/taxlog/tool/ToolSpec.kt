package com.zalbebex.taxlog.tool

/** 一个工具的完整定义：表单 + 计算逻辑。纯数据驱动，无 UI 代码。 */
data class ToolSpec(
    val id: String,
    val titleRes: Int,
    val iconRes: Int,
    val summaryRes: Int,
    val category: ToolCategory,
    val fields: List<FieldSpec>,
    /** 输入字段值 Map<fieldId, number> -> 结果行列表 */
    val calculator: (Map<String, Double>) -> List<ResultRow>
)
