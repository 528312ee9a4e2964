package com.zalbebex.taxlog.tool

/** 表单字段定义：key 对应计算函数读取的参数名。 */
data class FieldSpec(
    val key: String,
    val labelRes: Int,
    val type: FieldType,
    val options: List<SelectOption> = emptyList(),
    val defaultValue: Double = 0.0,
    val suffix: String = "",
    val min: String? = null,
    val max: Double? = null,
)

/** 字段输入类型：金额 / 整数 / 百分比 / 下拉选择。 */
enum class FieldType { AMOUNT, INT, PERCENT, SELECT }

/** 下拉选项：value 为写入参数表的数值。 */
data class SelectOption(val value: Double, val label: String)

/** 结果行样式。 */
enum class RowStyle { NORMAL, HIGHLIGHT, POSITIVE, NEGATIVE, CAPTION }

/** 一行计算结果：标签 + 数值。 */
data class ResultRow(val label: String, val value: String, val style: RowStyle = RowStyle.NORMAL)
